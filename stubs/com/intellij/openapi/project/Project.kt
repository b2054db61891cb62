// Stand-in for the IDE's project.
package com.intellij.openapi.project

/**
 * The platform's Project is an interface, not a class.
 */
class Project(val name: String)
