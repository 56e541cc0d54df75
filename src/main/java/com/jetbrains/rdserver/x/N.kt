package com.jetbrains.rdserver.x

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

// the links recorded for a project
class N {
  @Volatile
  var httpUrl: String? = null
  @Volatile
  var gatewayUrl: String? = null

  fun x(httpUrl: String, gatewayUrl: String) {
    this.httpUrl = httpUrl
    this.gatewayUrl = gatewayUrl
  }

  companion object x {
    private val holders = ConcurrentHashMap<Project, N>()

    fun x(project: Project): N = holders.computeIfAbsent(project) { N() }
  }
}
