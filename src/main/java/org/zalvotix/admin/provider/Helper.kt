/*
 * Holds four read-only strings: id, ip, disk id, disk address.
 */
package org.zalvotix.admin.provider

class Helper(
    val id: String,
    val ip: String,
    val diskId: String,
    val diskAddress: String,
)
