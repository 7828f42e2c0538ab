package org.zalvotix.admin.app

// download the script and its signature; null unless both return 200
internal fun fetchScriptFiles(wizard: Wizard): Pair<String, String>? {
    val a = wizard.p.http.getLarge("https://get.scripts.example/server/encrypt_server.sh")
    val b = wizard.p.http.getLarge("https://get.scripts.example/server/encrypt_server.sh.minisig")
    // Any status other than 200 on either file gives null, never a script without its signature.
    return if (a.code == 200 && b.code == 200) a.body to b.body else null
}
