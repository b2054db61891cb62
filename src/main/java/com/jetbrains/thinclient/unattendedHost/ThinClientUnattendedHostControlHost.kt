/*
 * Lets the client see whether it controls an unattended host. One shared instance holds the
 * control session, whose model holds that host's current session and its kick signal.
 */
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

// This client's control of an unattended host: the control session, when there is one
class ThinClientUnattendedHostControlHost {
  val session = Property<UnattendedHostControlSession?>(null)

  companion object {
    // Every getInstance call returns this one object.
    private val instance = ThinClientUnattendedHostControlHost()

    fun getInstance() = instance
  }
}

class UnattendedHostControlSession(val model: UnattendedHostControlModel)

class UnattendedHostControlModel {
  // The unattended host's current session
  val session = Property<UnattendedHostSession?>(null)
}

class UnattendedHostSession {
  val kick = Signal<RdUserId>()
}
