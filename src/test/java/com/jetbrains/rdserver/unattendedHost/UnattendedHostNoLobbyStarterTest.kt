/*
 * Drives the no-lobby starter end to end through the launcher's start and checks return codes,
 * messages, usage, printed links and warnings, status files and that the listener stops once the
 * project closes. ProjectManager is one shared instance, so closeProjects runs after each test to
 * end every open project's lifetime, closing its listener before the next test.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.project.ProjectManager
import host.start
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path

class UnattendedHostNoLobbyStarterTest {
  @TempDir
  lateinit var project: Path

  private val command = "openDirectHost"
  private val sshOptions = arrayOf("--ssh-host", "dev.example", "--ssh-user", "alice", "--ssh-port", "2222")

  /**
   * Swaps System.out for an autoflushing buffer and restores it in finally, even when start
   * throws.
   */
  private fun run(vararg args: String): Pair<CliResult, String> {
    val out = ByteArrayOutputStream()
    val console = System.out
    System.setOut(PrintStream(out, true))
    try {
      return start(arrayOf(*args)) to out.toString()
    } finally {
      System.setOut(console)
    }
  }

  /**
   * Binds port 0, reads the port the system chose and releases it; another process could still
   * take it first.
   */
  private fun freePort() = ServerSocket(0).use { it.localPort }

  private fun connect(port: Int) = Socket(InetAddress.getLoopbackAddress(), port).close()

  @AfterEach
  fun closeProjects() {
    val manager = ProjectManager.getInstance()
    manager.openProjects.forEach(manager::closeProject)
  }

  private fun assertUsage(output: String) {
    assertTrue(output.contains("usage: remote-host $command"), output)
    // The trailing space stops, for example, -p from matching inside --ssh-port.
    for (option in listOf("--help", "-p", "-l", "--ssh-host", "--ssh-user", "--ssh-port")) assertTrue(output.contains("$option "), option)
  }

  @Test
  fun helpPrintsUsageAndFails() {
    val (result, output) = run(command, "--help")
    assertEquals(1, result.returnCode)
    assertUsage(output)
  }

  @Test
  fun unknownOptionSaysTheCommandLineCouldNotBeParsed() {
    val (result, output) = run(command, project.toString(), "--bogus")
    assertEquals(1, result.returnCode)
    assertTrue(output.startsWith("The command line could not be parsed."), output)
    assertUsage(output)
  }

  @Test
  fun pathThatIsNoDirectoryLeavesNoProjectOpen() {
    // The launcher gets null from loadAndOpenProject for a missing directory, so no project is
    // open and code 2 with this message is expected.
    val (result, _) = run(command, project.resolve("missing").toString())
    assertEquals(2, result.returnCode)
    assertEquals("Found no open project: give the path of a project directory.", result.message)
  }

  @Test
  fun hostsWithSshOptionsAndPrintsTheLinks() {
    val port = freePort()
    val (result, output) = run(command, project.toString(), "-p", port.toString(), *sshOptions)
    assertEquals(0, result.returnCode)
    assertTrue(output.contains("Process id: ${ProcessHandle.current().pid()}"), output)
    assertTrue(output.contains("Join link: tcp://${InetAddress.getLoopbackAddress().hostAddress}:$port?token="), output)
    // URLEncoder turns each / of the path into %2F; split gives one more piece than there are
    // matches, so the minus one counts two occurrences, one per link carrying the SSH details.
    val details = "projectPath=${project.toString().replace("/", "%2F")}&host=dev.example&port=2222&user=alice"
    assertTrue(output.contains("HTTP link: https://remote-dev.example/connect?hostPath="), output)
    assertEquals(2, output.split(details).size - 1, output)
    assertFalse(output.contains("Warning"), output)
    // Connecting succeeds while the project is open; after closeProjects the listener is closed,
    // so one of 50 attempts over about a second must fail.
    connect(port)
    closeProjects()
    // the listener may still take a connection while its accept call is being woken
    assertThrows<IOException> { repeat(50) { connect(port); Thread.sleep(20) } }
  }

  @Test
  fun detectsSshHostAndUserAndTakesPort22() {
    val (result, output) = run(command, project.toString())
    assertEquals(0, result.returnCode)
    // Without SSH options the expected values are the local host name, user.name and port 22, each
    // announced by a warning in that order.
    val host = InetAddress.getLocalHost().hostName
    val user = System.getProperty("user.name")
    assertTrue(output.contains("&host=$host&port=22&user=$user\n"), output)
    assertTrue(output.endsWith(
      "Warning: SSH host not given: detected $host, which goes in the links\n" +
      "Warning: No SSH user given: detected $user, which goes in the links\n" +
      "Warning: No SSH port is given: port 22 goes in links\n"), output)
  }

  @Test
  fun portInUseFailsWithTheError() {
    // Holding this port on loopback, the default listen address, makes the starter's bind fail,
    // and its exception message becomes the result message.
    ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use {
      val (result, _) = run(command, project.toString(), "-p", it.localPort.toString(), *sshOptions)
      assertEquals(1, result.returnCode)
      assertEquals("Address already in use", result.message)
    }
  }

  @Test
  fun secondProjectPathIsRefused() {
    // The starter throws for the extra path, and start lets the exception out instead of returning
    // a result.
    val error = assertThrows<IllegalStateException> { run(command, project.toString(), "other", *sshOptions) }
    assertEquals("Too many arguments: give one project path only.", error.message)
  }

  @Test
  fun writesStatusFilesAndDeletesTheOldStyleOneOnClose(@TempDir base: Path) {
    val home = System.getProperty("user.home")
    // user.home is changed only for the run and restored before closeProjects, so deleting the
    // old-style file relies on the path chosen during the run.
    System.setProperty("user.home", base.toString())
    try {
      run(command, project.toString(), *sshOptions)
    } finally {
      System.setProperty("user.home", home)
    }
    val pid = ProcessHandle.current().pid().toString()
    // Both files are named by this process id; closing the project removes only the old-style one.
    val oldStyle = base.resolve(".remote-host/status").resolve(pid)
    val workspace = base.resolve(".remote-host/workspace-status").resolve(pid)
    for (file in listOf(oldStyle, workspace)) {
      val status = JSONObject(Files.readString(file)).getJSONArray("projects").getJSONObject(0)
      assertEquals(project.toString(), status.getString("projectPath"))
      assertTrue(status.getString("joinLink").startsWith("tcp://"))
      assertTrue(status.getString("httpLink").contains("user=alice"))
      assertTrue(status.getString("connectionLink").contains("user=alice"))
      assertTrue(status.getLong("dateLastOpened") > 0)
    }
    closeProjects()
    assertFalse(Files.exists(oldStyle))
    assertTrue(Files.exists(workspace))
  }
}
