/*
 * Connects a thin-client project to a shared UserModel and keeps the base UserManager in step with
 * it. bindWithModel stores the model, mirrors its users, followers and connection flags into
 * inherited collections for their lifetimes, and subscribes to follow, request and retarget
 * signals. The override methods turn local follow actions into model writes or fired signals,
 * wrapped in UserRequestFollowingCookie so the echoed signal is ignored. Log and exception texts
 * come from decodeString over the companion's string table. bindWithModel must run before any
 * override that reads model.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserFollowingRetarget
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {

  companion object {

    private val logger = Logger.getInstance(ThinClientUserManager::class.java)

    // Unmasks a stored string on first use and caches the result
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // The slot is chosen from the low 16 bits of id xor key xor a fixed constant, so callers
      // sharing one key pick different slots through id alone.
      val index = (id xor key xor 0xFFFF812A.toInt()) and 0xFFFF
      // Each slot is unmasked once; later calls return the cached interned string.
      decodedStrings[index]?.let { return it }

      // An empty slot in the stored table yields an empty string instead of throwing.
      val decoded = (encodedStrings[index] ?: return "").toCharArray()
      // The first stored char selects a table entry that is subtracted from each seed byte. For
      // example, if mixedSeed is 0x1234 and the entry is 60, evenMask is 52 - 60 + 256 = 248 and
      // oddMask is 18 - 60 + 256 = 214.
      val tableValue = CHAR_TABLE[decoded[0].code and 0xFF]
      val mixedSeed = seed xor key
      var evenMask = (mixedSeed and 0xFF) - tableValue
      if (evenMask < 0) evenMask += 256
      var oddMask = ((mixedSeed and 0xFFFF) ushr 8) - tableValue
      if (oddMask < 0) oddMask += 256

      // Even and odd positions use separate masks. After each char, its mask is rotated right by 3
      // within a byte and xored with the new char, so chars must be processed in order. For
      // example, a mask of 1 rotates to 32.
      for (idx in decoded.indices) {
        if (idx % 2 == 0) {
          decoded[idx] = (decoded[idx].code xor evenMask).toChar()
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor decoded[idx].code) and 0xFF
        } else {
          decoded[idx] = (decoded[idx].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor decoded[idx].code) and 0xFF
        }
      }

      val result = String(decoded).intern()
      decodedStrings[index] = result
      return result
    }

    /**
     * Indexed only by the low byte of a stored string's first char.
     */
    private val CHAR_TABLE = intArrayOf(35, 10, 5, 60, 68, 180, 98, 70, 21, 92, 42, 115, 9, 168, 97,
        84, 23, 105, 172, 0, 186, 54, 67, 59, 237, 3, 199, 131, 221, 249, 173, 148, 130, 236, 156,
        113, 101, 83, 155, 158, 146, 49, 241, 12, 184, 13, 17, 6, 246, 161, 109, 2, 153, 211, 117,
        229, 201, 174, 147, 183, 93, 200, 40, 62, 8, 119, 252, 170, 34, 232, 202, 142, 253, 224, 251,
        171, 25, 89, 226, 137, 76, 39, 255, 41, 55, 46, 214, 194, 145, 52, 152, 87, 191, 75, 136,
        247, 16, 86, 69, 154, 102, 140, 167, 103, 33, 216, 198, 181, 234, 178, 71, 159, 121, 110,
        205, 242, 48, 19, 185, 96, 169, 254, 138, 47, 24, 164, 179, 64, 37, 44, 160, 120, 192, 123,
        193, 72, 112, 217, 150, 128, 203, 235, 56, 209, 15, 230, 100, 11, 248, 118, 53, 197, 99, 239,
        144, 213, 218, 223, 106, 22, 28, 114, 141, 177, 61, 63, 27, 222, 43, 65, 165, 151, 215, 1, 90,
        190, 129, 132, 107, 51, 82, 81, 95, 29, 66, 135, 30, 189, 85, 243, 88, 91, 163, 220, 4, 206,
        208, 77, 225, 79, 212, 139, 74, 250, 143, 157, 14, 45, 38, 133, 176, 162, 196, 111, 104, 125,
        228, 240, 207, 108, 210, 134, 204, 231, 116, 195, 187, 127, 175, 244, 32, 126, 50, 58, 188,
        238, 7, 149, 219, 94, 31, 36, 20, 166, 78, 182, 80, 57, 233, 18, 73, 245, 26, 227, 122, 124)

    /**
     * Applied per char by index mod 7, together with the current block's chunkKey.
     */
    private val CHUNK_MASK = intArrayOf(47, 46, 51, 29, 61, 7, 29)

    private val encodedStrings: Array<String?>
    private val decodedStrings = arrayOfNulls<String>(31)

    init {
      // Stored strings come in two blocks of length-prefixed, XOR-masked chunks
      val strings = arrayOfNulls<String>(31)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 7
      var chunkKey = 108
      var lastBlock = false
      var position = -1
      // Each chunk's length is read from the char just before it, except the first chunk of a
      // block, whose length is set in chunkLength.
      while (dataLength > 0) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var charIndex = 0
        do {
          chars[charIndex] = (chars[charIndex].code xor (chunkKey xor CHUNK_MASK[charIndex % 7])).toChar()
          charIndex++
        } while (charIndex < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        // When data remains, the char at position gives the next chunk's length.
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // When the first block ends, the second block is read with its own chunk length and key.
        // The loop stops after that block ends.
        if (lastBlock) break
        data = ""
        dataLength = data.length
        chunkLength = 8
        chunkKey = 18
        lastBlock = true
        position = -1
      }
      encodedStrings = strings
    }
  }

  override val cwmActionsAllowed: Boolean
    get() {
      // CWM actions are offered only when this process is not the controller.
      return !FrontendProcessInfo.isController()
    }

  /**
   * Reading this before bindWithModel throws UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  internal fun bindWithModel(userModel: UserModel) {
    this.model = userModel

    // Each connectable user's connected flag follows the model's value for that user's lifetime. A
    // user with no properties entry at that moment is skipped.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser: ConnectableUser ->
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view
      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }

    model.users.view(serviceLifetime) { lt: Lifetime, id: RdUserId, model: RdUserModel ->
      onUserAdded(lt, id, model)
    }

    model.followers.view(serviceLifetime) { lt, _, id: RdUserId ->
      onFollowerAdded(lt, id)
    }

    model.follow.advise(serviceLifetime) { id: RdUserId? ->
      onFollowChanged(id)
    }

    model.followingRequest.advise(serviceLifetime) { request: RdUserFollowingRequest ->
      onFollowingRequest(request)
    }

    model.stopFollowingRequest.advise(serviceLifetime) { id ->
      onStopFollowingRequest(id)
    }

    model.followingRetarget.advise(serviceLifetime) { retarget: RdUserFollowingRetarget ->
      onFollowingRetarget(retarget)
    }

    // The session is marked enabled only after all subscriptions above exist, and on the
    // application's event thread.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  private fun sanitizeUser(user: RdUserModel): RdUserModel {
    // Builds a copy whose name has the disallowed characters removed. userId and colorBucket are
    // unchanged.
    return RdUserModel(user.userId, RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""), user.colorBucket)
  }

  override fun jumpTo(user: RdUserModel) {
    // The message is built only when debug logging is enabled.
    logger.debug { decodeString(9437040 + 12453, 9437040 + 32231, 92801348907322L.toInt()) + user.userId }
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // If no user or more than one user matches, userId is null, so the write below clears
    // following.
    val userId = model.users.entries.singleOrNull { (_, model) -> model == user }?.key

    model.follow.value = userId

    // The snapshot is taken after the follow write, whereas stopFollowing takes it before
    // clearing.
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    val previousLead = Property(lead.value)
    model.follow.value = null

    recentLead = previousLead
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks this signal as local so onFollowingRequest ignores it if it is echoed back.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // The kick action is added only for non-host users while an unattended host session exists.
    val session = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
    if (session == null || user.isHost)
      return super.createUserActions(user)
    return super.createUserActions(user) + listOf(Separator(), createKickAction(session, user))
  }

  private fun onUserAdded(lt: Lifetime, id: RdUserId, model: RdUserModel) {
    registerUser(lt, sanitizeUser(model))
  }

  private fun onFollowerAdded(lt: Lifetime, id: RdUserId) {
    val key = 43675212610922L.toInt()
    val user = model.users[id]
               ?: throw IllegalStateException(decodeString(309849480 + 3783, -309849480 - -10421, key) + id + decodeString(309849480 + 3784, 309849480 - 4255, key))
    logger.debug { decodeString(309849480 + 3785, 309849480 - 20118, key) + user.userId.clientIdValue + decodeString(309849480 + 3786, -309849480 - -13701, key) + user.name }
    // The follower is removed from followersList when lt terminates.
    followersList.addUnique(lt, user)
  }

  private fun onFollowChanged(id: RdUserId?) {
    val key = 25864828337290L.toInt()
    if (id == null) {
      logger.debug { decodeString(-535289880 - -7627, 535289880 - 12304, key) }
    }
    else {
      logger.debug { decodeString(-535289880 - -7628, -535289880 - 2875, key) + id }
    }

    // lead becomes null when following stopped or when the id is not in model.users.
    leadProperty.value = id?.let { model.users[it] }
  }

  private fun onStopFollowingRequest(id: RdUserId) {
    // Requests this client fired itself are ignored.
    if (UserRequestFollowingCookie.isLocalChange) return

    val key = 105262275098326L.toInt()
    // A stop request for any user other than the current one throws.
    if (id != me.value?.userId) throw IllegalStateException(decodeString(-1216591740 - -12131, -1216591740 - -8455, key))
    // Nothing happens unless this user is following someone.
    if (lead.value != null) {
      logger.debug { decodeString(-1216591740 - -12124, 1216591740 - 4095, key) }
      stopFollowing()
      GuestNotifications.showFollowingStoppedNotification(project)
    }
  }

  /**
   * Only shows a notification; following state is left unchanged.
   */
  private fun onFollowingRetarget(retarget: RdUserFollowingRetarget) {
    UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
  }

  private fun onFollowingRequest(request: RdUserFollowingRequest) {
    if (UserRequestFollowingCookie.isLocalChange) return

    val key = 89084439315946L.toInt()
    // The requesting user must already be in model.users.
    val user = model.users[request.userId]
               ?: throw IllegalStateException(decodeString(1772328540 + 11898, -1772328540 - 9701, key) + request.userId + decodeString(1772328540 + 11899, -1772328540 - 18327, key))
    logger.debug { decodeString(1772328540 + 11900, 1772328540 + 57, key) + user.userId.clientIdValue + decodeString(1772328540 + 11901, -1772328540 - 11047, key) + user.name }
    // Following starts only if the user accepts the notification. request.force is passed through
    // to it.
    UserNotifications.askForFollowOtherUser(project, user, request.force) { startFollowing(user) }
  }
}
