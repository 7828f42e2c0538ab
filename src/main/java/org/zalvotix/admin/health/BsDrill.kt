/*
 * Holds a source's latest drill outcome, reached through BsSource.drill; plain immutable values.
 */
package org.zalvotix.admin.health

class BsDrill(
    val atMs: Long?,
    val result: String,
    val snapshots: Int,
    val tested: Int,
    val files: Long,
    val bytes: Long,
    val seconds: Int,
    val error: String?,
)
