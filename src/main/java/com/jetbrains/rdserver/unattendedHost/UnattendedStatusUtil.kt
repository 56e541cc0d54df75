/*
 * Gathers, per open project, its base path and its direct, HTTP and gateway links into a status
 * object that serializes to JSON.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.x.ProjectLinks
import org.json.JSONObject

class UnattendedHostPerProjectStatus(
  val projectPath: String,
  val joinLink: String?,
  val httpLink: String?,
  val connectionLink: String?) {
  var dateLastOpened: Long? = null
}

class UnattendedHostStatus(val projects: List<UnattendedHostPerProjectStatus>?) {
  /**
   * org.json builds this from the getters and leaves out null values, such as an unset
   * dateLastOpened.
   */
  fun toJson(): String = JSONObject(this).toString()
}

object UnattendedStatusUtil {
  fun getStatus(projects: Array<Project>) = UnattendedHostStatus(projects.map {
    val links = ProjectLinks.forProject(it)
    UnattendedHostPerProjectStatus(it.basePath, it.remoteDevDirectLink(), links.httpUrl, links.gatewayUrl)
  })
}
