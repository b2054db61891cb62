/*
 * Gives subclasses one shared menu and user registry on top of the abstract jump, follow, request
 * and look-up methods, which connect the manager to a model. createUserActions reads lead and
 * followersList to choose each entry's text and target. registerUser ties each entry's presence in
 * connectableUsers to the lifetime given with it. UserRequestFollowingCookie is a process-wide
 * flag that callers set only for the length of one action.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

const val HOST_CLIENT_ID = "host"

/**
 * True only when the user's client id equals HOST_CLIENT_ID.
 */
val RdUserModel.isHost: Boolean
  get() = userId.clientIdValue == HOST_CLIENT_ID

class ConnectableUser(val user: RdUserModel) {
  val connected = Property(false)
}

// Marks the requests this side sends, so that their echo is not taken for the other side's
object UserRequestFollowingCookie {
  var isLocalChange = false
    private set

  /**
   * The flag is true only while action runs, and finally resets it even if action throws. Calls do
   * not nest: an inner using sets it back to false before the outer action ends.
   */
  fun using(action: () -> Unit) {
    isLocalChange = true
    try {
      action()
    }
    finally {
      isLocalChange = false
    }
  }
}

// Who is in the session and who follows whom, for one project
abstract class UserManager(val project: Project) {
  val serviceLifetime = LifetimeDefinition()
  val connectableUsers = ViewableList<ConnectableUser>()
  val followersList = mutableListOf<RdUserModel>()
  val sessionEnabledProperty = Property(false)
  val me = Property<RdUserModel?>(null)
  protected val leadProperty = Property<RdUserModel?>(null)
  val lead: Property<RdUserModel?>
    get() = leadProperty
  var recentLead = Property<RdUserModel?>(null)

  abstract val cwmActionsAllowed: Boolean

  abstract fun jumpTo(user: RdUserModel)
  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)
  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    // Each call adds a new entry, even for a user already listed. ConnectableUser compares by
    // identity, so ending the lifetime removes exactly this entry.
    val connectableUser = ConnectableUser(user)
    connectableUsers.add(connectableUser)
    lifetime.onTermination { connectableUsers.remove(connectableUser) }
  }

  /**
   * This returns nothing when cwmActionsAllowed is false. Otherwise it always returns three
   * entries, matching users by userId. For example, with the host as lead and the guest as a
   * follower, the host's menu is Jump to, Stop following, Ask to follow you, and the guest's menu
   * is Jump to, Follow, Stop following you.
   */
  open fun createUserActions(user: RdUserModel): List<AnAction> {
    if (!cwmActionsAllowed) return emptyList()
    val follow =
      if (lead.value?.userId == user.userId) AnAction("Stop following") { stopFollowing() }
      else AnAction("Follow") { startFollowing(user) }
    val ask =
      if (followersList.any { it.userId == user.userId }) AnAction("Stop following you") { requestStopFollowing(user) }
      else AnAction("Ask to follow you") { requestFollowing(user, false) }
    return listOf(AnAction("Jump to") { jumpTo(user) }, follow, ask)
  }
}
