/*
 * Drives ThinClientUserManager only through a UserModel holding a host, a guest and this user, and
 * through its menu actions. The model's outgoing signals are recorded in fired, and notifications
 * are read from the global shownNotifications list. Each test then asserts on what was sent and
 * what was shown.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.plugin.common.users.HOST_CLIENT_ID
import com.intellij.notification.shownNotifications
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.unattendedHost.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import java.awt.EventQueue

class ThinClientUserManagerTest {
  /**
   * JUnit makes a new instance for each test, so every test gets a fresh manager, model and fired
   * list.
   */
  private val manager = ThinClientUserManager(Project("test"))
  private val model = UserModel()
  private val host = RdUserModel(RdUserId(HOST_CLIENT_ID), "Host", 0)
  private val guest = RdUserModel(RdUserId("guest"), "Gu<e>st", 1)
  private val me = RdUserModel(RdUserId("me"), "Me", 2)
  private val unknown = RdUserId("unknown")
  private val fired = mutableListOf<Any>()

  @Before
  fun bind() {
    for (user in listOf(host, guest, me)) {
      model.userProperties[user.userId] = RdUserProperties(Property(false))
      model.users[user.userId] = user
    }
    // These handlers are advised before binding, under the manager's lifetime, so they see every
    // later fire, including ones the manager sends itself.
    model.jumpTo.advise(manager.serviceLifetime) { fired += it }
    model.followingRequest.advise(manager.serviceLifetime) { fired += it }
    model.stopFollowingRequest.advise(manager.serviceLifetime) { fired += it }
    manager.bindWithModel(model)
    manager.me.set(me)
    // shownNotifications is one global list, so without this, notifications from binding or
    // earlier tests would count here.
    shownNotifications.clear()
  }

  private fun menu(user: RdUserModel) = manager.createUserActions(user).map { it.text }

  /**
   * single throws unless exactly one entry has that text, so a wrong menu fails at once.
   */
  private fun press(user: RdUserModel, text: String) = manager.createUserActions(user).single { it.text == text }.actionPerformed()

  @Test
  fun `bind registers users`() {
    // The names are expected without the < and > of Gu<e>st, in the order the users were added to
    // the model.
    assertEquals(listOf("Host", "Guest", "Me"), manager.connectableUsers.map { it.user.name })
    model.userProperties[guest.userId]!!.connected.set(true)
    assertTrue(manager.connectableUsers[1].connected.value)
    model.users.remove(guest.userId)
    assertEquals(listOf("Host", "Me"), manager.connectableUsers.map { it.user.name })
    // This drains the AWT queue, since the session flag is expected true only after events queued
    // so far have run.
    EventQueue.invokeAndWait {}
    assertTrue(manager.sessionEnabledProperty.value)
  }

  @Test
  fun `jump to`() {
    press(guest, "Jump to")
    assertEquals(listOf(guest.userId), fired)
  }

  @Test
  fun `follow and stop following`() {
    model.follow.set(host.userId)
    assertEquals(host, manager.lead.value)
    // This entry exists only because host is the lead. Pressing it clears both the model's follow
    // and the lead, but keeps host as the recent lead.
    press(host, "Stop following")
    assertNull(model.follow.value)
    assertNull(manager.lead.value)
    assertEquals(host, manager.recentLead.value)
    press(guest, "Follow")
    assertEquals(guest.userId, model.follow.value)
    assertEquals(guest, manager.recentLead.value)
  }

  @Test
  fun `own requests fire and their echo is ignored`() {
    manager.requestFollowing(guest, true)
    manager.requestStopFollowing(guest)
    // Both requests go out on the model's signals in call order, yet their echo neither changes
    // the lead nor shows a notification.
    assertEquals(listOf(RdUserFollowingRequest(guest.userId, true), guest.userId), fired)
    assertNull(manager.lead.value)
    assertTrue(shownNotifications.isEmpty())
  }

  @Test
  fun `incoming following request`() {
    model.followingRequest.fire(RdUserFollowingRequest(guest.userId, false))
    assertNull(manager.lead.value)
    // The non-forced request only adds a notification, and pressing its single action makes guest
    // the lead. A forced request switches at once.
    shownNotifications.single().actions.single().actionPerformed()
    assertEquals(guest, manager.lead.value)
    model.followingRequest.fire(RdUserFollowingRequest(host.userId, true))
    assertEquals(host, manager.lead.value)
    // A request from an id with no user throws straight out of fire, because Signal.fire runs its
    // handlers synchronously.
    assertThrows(IllegalStateException::class.java) { model.followingRequest.fire(RdUserFollowingRequest(unknown, false)) }
  }

  @Test
  fun `incoming stop request`() {
    manager.startFollowing(guest)
    model.stopFollowingRequest.fire(me.userId)
    assertNull(manager.lead.value)
    assertEquals(1, shownNotifications.size)
    assertThrows(IllegalStateException::class.java) { model.stopFollowingRequest.fire(guest.userId) }
  }

  @Test
  fun `followers`() {
    model.followers.add(guest.userId)
    assertEquals(listOf(guest), manager.followersList)
    press(guest, "Stop following you")
    assertEquals(listOf(guest.userId), fired)
    model.followers.remove(guest.userId)
    assertTrue(manager.followersList.isEmpty())
    assertThrows(IllegalStateException::class.java) { model.followers.add(unknown) }
  }

  @Test
  fun `retarget`() {
    model.followingRetarget.fire(RdUserFollowingRetarget(guest, host))
    val text = shownNotifications.single().content
    assertTrue(guest.name in text && host.name in text)
  }

  @Test
  fun `look-ups`() {
    assertEquals(guest, manager.getUserById(guest.userId))
    // assertSame checks that the manager returns the model's own properties object.
    assertSame(model.userProperties[guest.userId], manager.getUserProperties(guest))
    assertNull(manager.getUserById(unknown))
  }

  @Test
  fun `kick while the unattended host has a session`() {
    val session = UnattendedHostSession()
    session.kick.advise(manager.serviceLifetime) { fired += it }
    val hostModel = UnattendedHostControlModel()
    hostModel.session.set(session)
    ThinClientUnattendedHostControlHost.getInstance().session.set(UnattendedHostControlSession(hostModel))
    try {
      // Kick follows a separator while the singleton holds a control session whose model has a
      // session. The host's menu stays at three entries.
      assertEquals(listOf("Jump to", "Follow", "Ask to follow you", "-", "Kick"), menu(guest))
      press(guest, "Kick")
      assertEquals(listOf(guest.userId), fired)
      assertEquals(listOf("Jump to", "Follow", "Ask to follow you"), menu(host))
    }
    finally {
      // The singleton outlives this test, so leaving the session set could add Kick to menus in
      // later tests.
      ThinClientUnattendedHostControlHost.getInstance().session.set(null)
    }
  }

  @Test
  fun `no actions in a controller`() {
    // With frontend.controller set to true, the menu is expected to be empty. Clearing it in
    // finally keeps this JVM-wide property from reaching other tests.
    System.setProperty("frontend.controller", "true")
    try {
      assertTrue(menu(guest).isEmpty())
    }
    finally {
      System.clearProperty("frontend.controller")
    }
  }
}
