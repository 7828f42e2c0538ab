package org.zalvotix.admin.bank

/** A public key. [line] is the `type body [comment]` form. */
class PubKey(val type: String, val body: String, val comment: String, val fp: String, val bits: Int?, val raw: String = "") {
    val line: String get() = "$type $body" + " $comment".takeIf { comment.isNotBlank() }.orEmpty()
}
