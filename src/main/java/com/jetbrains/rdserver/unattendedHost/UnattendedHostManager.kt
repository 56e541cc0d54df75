/*
 * Opens a project for direct client connections and records how to reach it. Once setDirectMode
 * has run, openProjectAndGetDirectAddress opens the project, listens on a socket, accepts clients
 * on a daemon thread and stores a tcp link with a random token, which remoteDevDirectLink reads
 * back per project. The project's lifetime undoes this: clients accepted so far are closed first,
 * then the link is dropped and the socket closed.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.platform.util.lifetime
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class DirectLinkDetails(val project: Project, val address: Pair<String, Int>)

fun Project.remoteDevDirectLink(): String? = UnattendedHostManager.directLinks[this]

class UnattendedHostManager {
  @Volatile
  private var directMode = false

  fun setDirectMode() {
    directMode = true
  }

  companion object {
    val instance = UnattendedHostManager()
    internal val directLinks = ConcurrentHashMap<Project, String>()

    // listens for clients while the project is open
    fun openProjectAndGetDirectAddress(projectPath: String, listenAddress: InetAddress?, port: Int?): DirectLinkDetails {
      check(instance.directMode) { "The host is not in direct mode" }
      val project = ProjectManager.getInstance().loadAndOpenProject(projectPath)
        ?: throw IllegalArgumentException("Cannot open the project $projectPath")
      // A null port becomes 0, meaning any free port; a port already taken makes this constructor
      // throw before any lifetime hook or link is set.
      val server = ServerSocket(port ?: 0, 50, listenAddress ?: InetAddress.getLoopbackAddress())
      val host = server.inetAddress.hostAddress
      project.lifetime.onTerminationIfAlive { directLinks.remove(project); server.close() }
      // Closing the server socket when the project ends makes accept throw an IOException, which
      // ends this loop and the thread.
      thread(isDaemon = true) {
        try {
          while (true) {
            val client = server.accept()
            project.lifetime.onTerminationIfAlive { client.close() }
          }
        } catch (e: IOException) {
        }
      }
      directLinks[project] = URI("tcp", null, host, server.localPort, null, "token=" + UUID.randomUUID(), null).toString()
      return DirectLinkDetails(project, host to server.localPort)
    }
  }
}
