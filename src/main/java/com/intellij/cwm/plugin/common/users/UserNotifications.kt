/*
 * Builds the notifications about following: one saying a user now follows another, and one asking
 * this user to follow someone.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

object UserNotifications {
  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) {
    Notification("${fromUser.name} now follows ${toUser.name}").notify(project)
  }

  /**
   * With force, follow runs at once and the notification only reports it. Without force, follow
   * runs only when the notification's Follow action is pressed.
   */
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, follow: () -> Unit) {
    if (force) {
      follow()
      Notification("Following ${user.name} as asked").notify(project)
    }
    else {
      Notification("${user.name} asks you to follow", AnAction("Follow", follow)).notify(project)
    }
  }
}
