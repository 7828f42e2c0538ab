package org.zalvotix.admin.platform

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.nio.file.attribute.PosixFilePermissions

/** Desktop file dialogs. `FileDialog` is the OS's own picker; the save dialog pre-sets the
 *  suggested name. */
class SwingFiles : Files {
  private fun dialog(mode: Int, title: String, name: String?): String? {
    // A null owner gives the dialog no parent window.
    val d = FileDialog(null as Frame?, title, mode)
    if (name != null) d.file = name
    // The AWT file dialog is modal, so this call returns only once the user closes it.
    d.isVisible = true
    // No file name means the user cancelled.
    val file = d.file ?: return null
    return File(d.directory, file).path
  }

  override fun pickSave(suggested: String): String? =
    dialog(FileDialog.SAVE, "Export servers", suggested)

  override fun pickOpen(): String? =
    dialog(FileDialog.LOAD, "Import servers", null)

  override fun read(path: String): String = File(path).readText()

  // Keep the written file readable to this user only, where the file system supports it;
  // a failure to set the permissions is ignored.
  override fun write(path: String, text: String) {
    val f = File(path)
    f.writeText(text)
    runCatching {
      java.nio.file.Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"))
    }
  }
}
