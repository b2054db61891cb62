// Stand-in for the IDE's notifications: a shown one is printed and kept with its actions, so they can be pressed.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

val shownNotifications = mutableListOf<Notification>()

class Notification(val content: String, vararg val actions: AnAction) {
  fun notify(project: Project) {
    println("[${project.name}] $content ${actions.map { it.text }}")
    shownNotifications += this
  }
}
