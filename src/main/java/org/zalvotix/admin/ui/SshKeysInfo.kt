package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.brand.Brand

/** Explains where the SSH key comes from and which half of it is sent. */
@Composable
private fun SshKeysInfo(phone: Boolean) {
    // The phone's key is made and kept on the device, while desktop keys come from ~/.ssh or an
    // agent; only the text differs.
    InfoButton(
        "SSH keys",
        if (phone)
            "This phone's own key, made on this phone. Only the PUBLIC half is sent to the server. The private half never leaves this phone's encrypted store. Each of your devices has its own key."
        else
            "Pick a key from ~/.ssh or one your SSH agent (such as Bitwarden's) holds. Only the PUBLIC half is sent to the server. The private half never leaves your agent or your disk, and " + Brand.name + " never reads it.",
    )
}
