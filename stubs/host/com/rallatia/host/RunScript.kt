// The runner: the JavaScript's part, for `stubs/run FILE`. Under Robolectric it starts the church
// server stand-in and the app (MainApplication, MainActivity), then performs the lines of FILE in
// order, printing each promise's outcome and each event sent to JavaScript as it comes:
//   serve TOKENS FOLDER            the server's Bearer tokens (a JSON array) and its files' folder
//   start                          launches MainActivity (again), its theme from the stored preference
//   Module.method(json args…)      a JavaScript call; the promise is awaited
//   push {json data}               a chat push arrives from Firebase
//   reply TEXT                     TEXT is typed into the newest notification and sent
//   tap                            the newest notification is tapped
//   allow notifications|installs   the user allows it in Android's settings
// Not part of the test suite: pom.xml leaves it out unless it is asked for by name.
package com.rallatia.host

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunScript {
  @Test
  fun run() {
    val file = File(System.getProperty("run.file"))
    var server: ChurchServer? = null
    try {
      for (line in file.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
        println("> $line")
        val call = Regex("""(\w+)\.(\w+)\((.*)\)""").matchEntire(line)
        val (word, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when {
          call != null -> println("  " + call(call.groupValues[1], call.groupValues[2], JSONArray("[${call.groupValues[3]}]")))
          word == "serve" -> {
            val tokens = JSONArray(rest.substringBefore(']') + "]")
            server?.close()
            server = ChurchServer(file.absoluteFile.resolveSibling(rest.substringAfter(']').trim()),
              (0 until tokens.length()).map(tokens::getString).toSet()).start()
          }
          word == "start" -> {
            val activity = Host.start().get()
            Host.context.onEmit = { name, data -> println("  event $name $data") }
            println("  MainActivity theme " + activity.resources.getResourceEntryName(activity.themeResId))
          }
          word == "push" -> shown(false) { Host.push(JSONObject(rest).let { data -> data.keys().asSequence().associateWith(data::getString) }) }
          word == "reply" -> shown(true) { Host.reply(rest) }
          word == "tap" -> Host.tap()
          line == "allow notifications" -> Host.allowNotifications()
          line == "allow installs" -> Host.allowInstalls()
          else -> println("  unknown line")
        }
      }
    } finally {
      server?.close()
    }
  }

  private fun call(moduleName: String, methodName: String, args: JSONArray): Any? {
    val module = checkNotNull(Host.context.getNativeModule(moduleName)) { "no module $moduleName" }
    val method = module.javaClass.methods.first {
      it.name == methodName && (it.isAnnotationPresent(ReactMethod::class.java) || methodName == "getConstants")
    }
    val types = method.parameterTypes
    val values = types.filter { it != Promise::class.java }.mapIndexed { index, type -> convert(args.opt(index), type) }
    if (types.lastOrNull() != Promise::class.java) {
      return method.invoke(module, *values.toTypedArray()).let { if (it is Map<*, *>) JSONObject(it) else it ?: "done" }
    }
    return Host.call { method.invoke(module, *values.toTypedArray(), it) }
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null || value == JSONObject.NULL -> null
    type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
    type == Int::class.javaPrimitiveType -> (value as Number).toInt()
    type == ReadableArray::class.java || type == ReadableMap::class.java -> readable(value)
    else -> value
  }

  /**
   * Arrays here may hold only maps, every number becomes a double, and a nested object or array
   * inside a map becomes a string, while React Native's bridge keeps such values as they are.
   */
  private fun readable(value: Any?): Any? = when (value) {
    is JSONArray -> Arguments.createArray().apply { for (i in 0 until value.length()) pushMap(readable(value.get(i)) as ReadableMap) }
    is JSONObject -> Arguments.createMap().apply {
      value.keys().forEach { key ->
        when (val item = value.get(key)) {
          is Number -> putDouble(key, item.toDouble())
          is Boolean -> putBoolean(key, item)
          JSONObject.NULL -> putNull(key)
          else -> putString(key, item.toString())
        }
      }
    }
    else -> value
  }

  /** Performs a host event, if asked waits until the notifications shown change, and prints the newest. */
  private fun shown(wait: Boolean, event: () -> Unit) {
    val before = Host.newest()
    event()
    if (wait) runCatching { Host.waitFor(10) { Host.newest() !== before } }
    Host.newest()?.extras?.let { println("  notification: ${it.getCharSequence("android.title")}: ${it.getCharSequence("android.text")}") }
      ?: println("  no notification")
  }
}
