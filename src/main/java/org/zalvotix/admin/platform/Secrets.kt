package org.zalvotix.admin.platform

import java.io.File
import java.util.concurrent.TimeUnit

fun run(
  argv: List<String>,
  input: String? = null,
  timeoutSec: Long = 20,
): Pair<Int, String> {
  // stderr is discarded so it cannot fill a pipe and stall the child.
  val pb = ProcessBuilder(argv).redirectError(ProcessBuilder.Redirect.DISCARD)
  val p = pb.start()
  // stdin is always closed, so a tool that waits for input sees end of input.
  if (input != null) p.outputStream.use { it.write(input.encodeToByteArray()) } else p.outputStream.close()
  var out = ""
  val reader = Thread { out = p.inputStream.readBytes().decodeToString() }.apply { isDaemon = true; start() }
  // A timeout is reported as exit -1 with empty output.
  if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
    p.destroyForcibly()
    return -1 to ""
  }
  reader.join()
  return p.exitValue() to out
}

/** Looks [name] up on PATH; returns the path of the first match, or null. */
fun onPath(name: String): String? {
  if (!isWindows()) {
    return (System.getenv("PATH") ?: "").split(':').map { File(it, name) }.firstOrNull {
      it.isFile && it.canExecute()
    }?.path
  }
  val exts = (System.getenv("PATHEXT") ?: ".COM;.EXE;.BAT;.CMD").split(';').filter { it.isNotBlank() }
  val sys = System.getenv("SystemRoot") ?: "C:\\Windows"
  // System32 directories come after PATH, so a match on PATH wins.
  val dirs =
    (System.getenv("PATH") ?: "").split(';').filter { it.isNotBlank() } +
      listOf("$sys\\System32\\OpenSSH", "$sys\\System32")
  // A name with an extension is tried as given first, then with each PATHEXT suffix.
  val names = if (name.contains('.')) listOf(name) + exts.map { name + it } else exts.map { name + it }
  for (d in dirs) {
    for (n in names) {
      val f = File(d, n)
      // On Windows only existence is checked, not an execute permission.
      if (f.isFile) return f.path
    }
  }
  return null
}
