// Stand-in for the host: the projects it holds open.
package com.intellij.openapi.project

import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList

class ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project> get() = projects.toTypedArray()

  // opens the project directory, or gives the one already open there; null when it is no directory
  @Synchronized
  fun loadAndOpenProject(path: String): Project? {
    val directory = Paths.get(path).toAbsolutePath().normalize()
    if (!Files.isDirectory(directory)) return null
    return projects.firstOrNull { it.basePath == directory.toString() } ?: Project(directory.toString()).also { projects += it }
  }

  fun closeProject(project: Project) {
    projects.remove(project)
    project.openLifetime.terminate()
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
