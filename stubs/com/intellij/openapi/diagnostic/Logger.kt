// Stand-in for the IDE's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(val jul: java.util.logging.Logger) {
  companion object {
    fun getInstance(cl: Class<*>) = Logger(java.util.logging.Logger.getLogger(cl.name))
  }
}

inline fun Logger.debug(message: () -> String) {
  if (jul.isLoggable(Level.FINE)) jul.fine(message())
}
