// Stand-in for the host's file helpers.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

// creates missing parent directories, then the file; FileAlreadyExistsException when it exists
fun Path.createFile(): Path {
  Files.createDirectories(parent)
  return Files.createFile(this)
}

fun Path.write(text: String): Path = Files.writeString(this, text)
