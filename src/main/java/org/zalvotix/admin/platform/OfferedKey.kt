/*
 * Plain value holder for an offered key: label, line, optional file and a fromAgent flag.
 */
package org.zalvotix.admin.platform

class OfferedKey(val label: String, val line: String, val file: String?, val fromAgent: Boolean)
