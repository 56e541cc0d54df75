// Stand-in for the host: finds the starter for a command, opens the project and hands it the command line.
package host

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ProjectManager
import java.util.ServiceLoader
import kotlin.system.exitProcess

fun start(args: Array<String>): CliResult {
  val starter = ServiceLoader.load(ApplicationStarter::class.java).firstOrNull { it.getCommandName() == args.firstOrNull() }
    ?: error("No starter for the command ${args.firstOrNull()}")
  args.getOrNull(1)?.let { ProjectManager.getInstance().loadAndOpenProject(it) }
  return starter.processExternalCommandLineAsync(args.toList(), System.getProperty("user.dir")).get()
}

fun main(args: Array<String>) {
  val result = try { start(args) } catch (e: Exception) { CliResult(1, e.message) }
  result.message?.let(::println)
  if (result.returnCode != 0) exitProcess(result.returnCode)
  val projects = ProjectManager.getInstance()
  Runtime.getRuntime().addShutdownHook(Thread { projects.openProjects.forEach(projects::closeProject) })
  Thread.currentThread().join()
}
