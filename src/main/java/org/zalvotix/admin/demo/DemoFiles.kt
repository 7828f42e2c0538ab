package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.Files

/**
 * The Files in demo mode: save/open dialogs cancel, reading fails and
 * nothing is ever written to disk.
 */
object DemoFiles : Files {
    /**
     * Null is the cancelled answer, so save and open dialogs never yield a path.
     */
    override fun pickSave(suggested: String): String? = null
    override fun pickOpen(): String? = null
    override fun read(path: String): String = error("Demo mode reads no files")
    override fun write(path: String, text: String) {}
}
