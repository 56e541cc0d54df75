// Stand-in for the host: a starter that the host finds by its command name and hands a command line to.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import java.util.concurrent.Future

interface ApplicationStarter {
  fun getCommandName(): String

  fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult>
}
