/*
 * Builds a Kick menu action; pressing it fires the unattended host session's kick signal with the
 * user's id.
 */
package com.intellij.cwm.frontend.users

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSession

fun createKickAction(session: UnattendedHostSession, user: RdUserModel) = AnAction("Kick") { session.kick.fire(user.userId) }
