// Stand-in: this process is a controller when the system property frontend.controller is true (off by default).
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  fun isController() = java.lang.Boolean.getBoolean("frontend.controller")
}
