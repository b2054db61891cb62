// Stand-in for the reactive library's lifetimes: ending one runs what was added to it, last first.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  protected val endings = mutableListOf<() -> Unit>()

  fun onTermination(action: () -> Unit) {
    endings += action
  }

  fun createNested() = LifetimeDefinition().also { onTermination(it::terminate) }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() {
    val actions = endings.reversed()
    endings.clear()
    actions.forEach { it() }
  }
}
