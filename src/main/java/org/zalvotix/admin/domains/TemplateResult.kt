/*
 * Plain holder for a list of Edit values plus note and missing strings.
 */
package org.zalvotix.admin.domains

class TemplateResult(val edits: List<Edit>, val notes: List<String>, val missing: List<String>)
