/*
 * Plain holder for a disk part's id, display title and size in bytes.
 */
package org.zalvotix.admin.app

class DiskPart(val id: String, val title: String, val bytes: Long)
