// Stand-in for the reactive library's collection helpers.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  add(value)
  lifetime.onTermination { remove(value) }
}
