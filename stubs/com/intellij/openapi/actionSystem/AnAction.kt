// Stand-in for the IDE's actions: a menu entry's text and what pressing it does.
package com.intellij.openapi.actionSystem

/**
 * Unlike this class, the platform's AnAction is abstract and its actionPerformed takes an
 * AnActionEvent.
 */
open class AnAction(val text: String, val actionPerformed: () -> Unit)

class Separator : AnAction("-", {})
