// Stand-in for the host: a project open in the host, known by its directory.
package com.intellij.openapi.project

import com.jetbrains.rd.util.lifetime.Lifetime

class Project(val basePath: String) {
  val isDefault = false

  // ends when the host closes the project
  internal val openLifetime = Lifetime()
}
