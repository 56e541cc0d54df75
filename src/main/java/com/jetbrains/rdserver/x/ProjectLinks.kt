/*
 * Keeps one mutable pair of HTTP and gateway links per project in a shared map; forProject creates
 * an empty holder on first use, so both links read null until setLinks runs.
 */
package com.jetbrains.rdserver.x

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

// the links recorded for a project
class ProjectLinks {
  @Volatile
  var httpUrl: String? = null
  @Volatile
  var gatewayUrl: String? = null

  fun setLinks(httpUrl: String, gatewayUrl: String) {
    this.httpUrl = httpUrl
    this.gatewayUrl = gatewayUrl
  }

  companion object {
    private val holders = ConcurrentHashMap<Project, ProjectLinks>()

    fun forProject(project: Project): ProjectLinks = holders.computeIfAbsent(project) { ProjectLinks() }
  }
}
