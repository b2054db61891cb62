// Plays the host's side of a session for the thin client's user manager and prints what happens.
package example

import com.intellij.cwm.frontend.users.ThinClientUserManager
import com.intellij.cwm.plugin.common.users.HOST_CLIENT_ID
import com.intellij.notification.shownNotifications
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.unattendedHost.*
import java.awt.EventQueue

/**
 * The example binds the manager, then acts out follows, requests and a kick, printing the
 * manager's state after each.
 */
fun main() {
  val manager = ThinClientUserManager(Project("demo"))
  val model = UserModel()
  val host = RdUserModel(RdUserId(HOST_CLIENT_ID), "Host", 0)
  val alice = RdUserModel(RdUserId("alice"), "Al<i>ce", 1)
  val me = RdUserModel(RdUserId("bob"), "Bob", 2)
  // Host and Bob start with a connected property of true and Alice with false. Every user's
  // properties are stored before any user goes into the map.
  for (user in listOf(host, alice, me)) model.userProperties[user.userId] = RdUserProperties(Property(user != alice))
  for (user in listOf(host, alice, me)) model.users[user.userId] = user
  manager.bindWithModel(model)
  manager.me.set(me)
  // An empty invokeAndWait returns only after the AWT events queued before it have run. So the
  // session flag printed next is read after that work.
  EventQueue.invokeAndWait {}
  println("session enabled: ${manager.sessionEnabledProperty.value}")
  manager.connectableUsers.forEach { println("user ${it.user.name}, connected: ${it.connected.value}") }

  println("menu for the host: ${manager.createUserActions(host).map { it.text }}")
  // Entry 1 is the follow entry, and it reads Follow because nobody is led yet. Pressing it makes
  // the host the lead.
  manager.createUserActions(host)[1].actionPerformed()
  println("lead: ${manager.lead.value?.name}")

  model.followingRequest.fire(RdUserFollowingRequest(alice.userId, false))
  // A non-forced request only shows a notification. Pressing its single Follow action makes Alice
  // the lead.
  shownNotifications.last().actions.single().actionPerformed()
  println("lead: ${manager.lead.value?.name}")

  // A stop request naming Bob's own id clears his lead.
  model.stopFollowingRequest.fire(me.userId)
  println("lead: ${manager.lead.value?.name}, recent lead: ${manager.recentLead.value?.name}")

  val session = UnattendedHostSession()
  session.kick.advise(manager.serviceLifetime) { println("unattended host: kick $it") }
  val control = UnattendedHostControlModel()
  control.session.set(session)
  ThinClientUnattendedHostControlHost.getInstance().session.set(UnattendedHostControlSession(control))
  val menu = manager.createUserActions(alice)
  println("menu for Alice: ${menu.map { it.text }}")
  // The last entry is Kick, shown after a separator while the unattended host has a session.
  // Pressing it fires the kick signal with Alice's id, and the handler advised on it prints that
  // id.
  menu.last().actionPerformed()
}
