// Stand-in for the host: the host runs from its working directory.
package com.intellij.openapi.application

object PathManager {
  @JvmStatic
  fun getHomePath(): String = System.getProperty("user.dir")
}
