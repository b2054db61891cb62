// Stand-in for the reactive platform's constants.
package com.jetbrains.rd.platform

object RdConstants {
  val notAllowedNameCharactersRegex = Regex("[\\p{Cntrl}<>&\"'`]")
}
