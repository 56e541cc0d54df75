package com.jetbrains.rd.ide.model

import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

// links a call site that reads the system property named by its first argument; the two long keys are dropped
object SystemPropertyLinker {
  @JvmStatic
  fun bootstrap(lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
    val getProperty = lookup.findStatic(System::class.java, "getProperty", MethodType.methodType(String::class.java, String::class.java))
    return ConstantCallSite(MethodHandles.dropArguments(getProperty, 1, java.lang.Long.TYPE, java.lang.Long.TYPE).asType(type))
  }
}
