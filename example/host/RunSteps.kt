// The start: runs the modules on a JSON steps file (-Dsteps=FILE), one line per step and event.
// A step is {"module", "function", "args", "put", "choose", "clip"}; see the README.
package host

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunSteps {
  @Test
  fun run() {
    // Made absolute so that relative put and choose paths can be resolved against the steps file's
    // own folder by local.
    val stepsFile = File(requireNotNull(System.getProperty("steps")) { "Give the steps file with -Dsteps=FILE" }).absoluteFile
    // Events and step results both go to standard output, so one line appears per step and per
    // event, in the order they happen.
    val host = Host(::println)
    host.loadAll()
    // Holds one entry per step, in step order; a failed step stores null, so step N is always at
    // results[N - 1].
    val results = mutableListOf<Any?>()
    val steps = JSONArray(stepsFile.readText())
    // Absolute paths stay as given, and any other path is taken from the steps file's folder.
    fun local(path: String) = File(path).let { if (it.isAbsolute) it else File(stepsFile.parentFile, path) }
    // {cache} and {files} are the app's folders; {N.path} is a value of step N's result.
    fun fill(text: String): String = Regex("\\{(cache|files|(\\d+)((?:\\.[^.}]+)*))\\}").replace(text) { match ->
      when (match.groupValues[1]) {
        "cache" -> host.cache.path
        "files" -> host.files.path
        else -> match.groupValues[3].split('.').drop(1).fold(results[match.groupValues[2].toInt() - 1]) { value, key ->
          if (value is JSONArray) value.get(key.toInt()) else (value as JSONObject).get(key)
        }.toString()
      }
    }
    // Turns JSON arguments into Kotlin values, lists stay lists and strings go through fill. For
    // example, with step 2's result {"uri": "x"}, "{2.uri}" becomes "x", because it folds over
    // results[1] by key; a numeric key indexes a JSONArray instead.
    fun plain(value: Any?): Any? = when (value) {
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      is String -> fill(value)
      JSONObject.NULL -> null
      else -> value
    }
    for (index in 0 until steps.length()) {
      val step = steps.getJSONObject(index)
      val name = "${index + 1} ${step.getString("module")}.${step.getString("function")}"
      // Each put entry copies a local file to a target path, after filling the target, before the
      // call runs.
      step.optJSONObject("put")?.let { put -> put.keys().forEach { target -> local(put.getString(target)).copyTo(File(fill(target)), overwrite = true) } }
      if (step.has("clip")) host.clip(step.getString("clip"))
      // Chosen paths are filled and then resolved as local, so Host.answer receives real file
      // paths.
      val choose = step.optJSONArray("choose")?.let { array -> (0 until array.length()).map { local(fill(array.getString(it))).path } }
      try {
        val args = plain(step.optJSONArray("args") ?: JSONArray()) as List<*>
        // wrap turns the Map or List results into JSONObject or JSONArray, which later {N.path}
        // lookups in fill can walk.
        val result = JSONObject.wrap(host.call(step.getString("module"), step.getString("function"), args, choose))
        results += result
        println("$name: ${if (result is String) JSONObject.quote(result) else result}")
      } catch (error: Throwable) {
        results += null
        println("$name: error: ${error.message}")
      }
    }
    // Runs every loaded module's OnDestroy once all steps have finished.
    host.context.destroy()
  }
}
