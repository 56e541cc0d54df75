// Stand-in for the host: a project's lifetime, which ends when the host closes the project.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

val Project.lifetime: Lifetime get() = openLifetime
