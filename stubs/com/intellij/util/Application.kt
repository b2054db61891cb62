// Stand-in for the IDE's application: runs later on the AWT event queue.
package com.intellij.util

import java.awt.EventQueue

class Application {
  fun invokeLater(runnable: () -> Unit) = EventQueue.invokeLater(runnable)
}

val application = Application()
