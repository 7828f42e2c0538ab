package org.zalvotix.admin.ui

import java.io.File
import kotlin.system.exitProcess

/** Checks the skin.json in a folder against the files beside it. */
object SkinCheckMain {
    fun problems(dir: File): List<String> {
        val skinJson = File(dir, "skin.json")
        // A folder with no skin.json has nothing to check, so it gives no problems.
        if (!skinJson.isFile) return emptyList()
        // The trailing separator stops a sibling folder such as "dir-other" from matching as a
        // prefix.
        val root = dir.canonicalPath + File.separator
        return BrandSkin.check(skinJson.readText()) { path ->
            // only files inside the folder may be read
            val file = File(dir, path)
            if (file.isFile && file.canonicalPath.startsWith(root)) file.readBytes()
            else null
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // With no folder argument it returns quietly, with exit status 0.
        val dir = args.getOrNull(0)?.takeIf(String::isNotBlank) ?: return
        val problems = problems(File(dir))
        if (problems.isEmpty()) {
            println("skin.json: fine")
            return
        }
        for (problem in problems) System.err.println("brand: $problem")
        // A non-zero status lets scripts fail on any problem.
        exitProcess(1)
    }
}
