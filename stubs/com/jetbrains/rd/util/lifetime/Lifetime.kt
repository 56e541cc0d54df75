// Stand-in for the host's lifetimes: actions run, last first, when the lifetime ends.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  private var alive = true

  @Synchronized
  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    if (alive) actions += action
    return alive
  }

  fun terminate() {
    val ending = synchronized(this) {
      if (!alive) return
      alive = false
      actions.asReversed().toList()
    }
    ending.forEach { it() }
  }
}
