/*
 * Defines the command-line options of the no-lobby starter and helpers shared by unattended
 * starters: printing usage with a failing result, detecting the SSH host and user, printing links
 * with their warnings and deleting a status directory. Apart from the logger the base class keeps
 * no state.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/**
 * Every option but --help takes one argument; --help and the three --ssh- options have only a long
 * form, while -p and -l have only a short one.
 */
fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption(null, "help", false, "print this help")
  .addOption(Option.builder("p").hasArg().argName("port").desc("port to listen on for clients (any free port by default)").build())
  .addOption(Option.builder("l").hasArg().argName("address").desc("address to listen on (loopback by default)").build())
  .addOption(Option.builder().longOpt("ssh-host").hasArg().desc("SSH host put in the links (detected by default)").build())
  .addOption(Option.builder().longOpt("ssh-user").hasArg().desc("SSH user put in the links (detected by default)").build())
  .addOption(Option.builder().longOpt("ssh-port").hasArg().desc("SSH port put in the links (22 by default)").build())

abstract class UnattendedHostStarterBase : ApplicationStarter {
  // Named after the runtime subclass, since javaClass gives the concrete class.
  protected val logger = Logger(javaClass.name)

  data class OptionWithError(val value: String, val error: String? = null)

  // Prints the message, then a usage line built from the no-lobby starter's prefix and command
  // name, and gives an already completed result with return code 1 and no message.
  protected fun printHelpAndExitWithError(message: String, options: Options): Future<CliResult> {
    println(message)
    HelpFormatter().printHelp(
      "${UnattendedHostNoLobbyStarter.cliPrefix} ${UnattendedHostNoLobbyStarter.commandName} <project path> [options]", options)
    return CompletableFuture.completedFuture(CliResult(1, null))
  }

  // An UnknownHostException is rethrown as IllegalStateException with the same message and the
  // original as its cause.
  protected fun getSshHostAddress(): String = try {
    InetAddress.getLocalHost().hostName
  } catch (e: UnknownHostException) {
    throw IllegalStateException(e.message, e)
  }

  protected fun getUserName(): String = checkNotNull(System.getProperty("user.name")) { "user.name is not set" }

  protected fun prettyPrintLinks(link: String, httpUrl: String, connectionUrl: String, errors: List<String>) {
    println("Join link: $link")
    println("HTTP link: $httpUrl")
    println("Connection link: $connectionUrl")
    // Each warning follows the three links on its own line, so warnings always end this output.
    errors.forEach { println("Warning: $it") }
  }

  protected fun deleteAuxiliaryStatusDirectory(path: Path) {
    path.toFile().deleteRecursively()
  }
}
