// Stand-in for the reactive library: signals, properties and viewable collections; handlers leave when their lifetime ends.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class Signal<T> {
  private val handlers = mutableListOf<(T) -> Unit>()

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }

  fun fire(value: T) = handlers.toList().forEach { it(value) }
}

class Property<T>(initial: T) {
  private val changes = Signal<T>()

  var value = initial
    set(value) {
      if (field == value) return
      field = value
      changes.fire(value)
    }

  fun set(value: T) {
    this.value = value
  }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handler(value)
    changes.advise(lifetime, handler)
  }
}

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

class ViewableMap<K, V>(private val map: MutableMap<K, V> = LinkedHashMap()) : Map<K, V> by map {
  private val changes = Signal<K>()

  operator fun set(key: K, value: V) {
    map[key] = value
    changes.fire(key)
  }

  fun remove(key: K) {
    map.remove(key)
    changes.fire(key)
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val items = HashMap<K, LifetimeDefinition>()
    val show = { key: K ->
      items.remove(key)?.terminate()
      val value = map[key]
      if (value != null) handler(lifetime.createNested().also { items[key] = it }, key, value)
    }
    map.keys.toList().forEach(show)
    changes.advise(lifetime, show)
  }
}

class ViewableList<T>(private val list: MutableList<T> = ArrayList()) : List<T> by list {
  private val changes = Signal<Pair<Int, Boolean>>()

  fun add(value: T) {
    list.add(value)
    changes.fire(list.size - 1 to true)
  }

  fun remove(value: T) {
    val index = list.indexOf(value)
    if (index < 0) return
    list.removeAt(index)
    changes.fire(index to false)
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    val items = ArrayList<LifetimeDefinition>()
    val show = { index: Int -> handler(lifetime.createNested().also { items.add(index, it) }, index, list[index]) }
    list.indices.forEach(show)
    changes.advise(lifetime) { (index, added) -> if (added) show(index) else items.removeAt(index).terminate() }
  }
}
