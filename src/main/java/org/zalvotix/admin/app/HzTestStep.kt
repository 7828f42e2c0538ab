/*
 * Pairs a step's text with its ok flag.
 */
package org.zalvotix.admin.app

class HzTestStep(val text: String, val ok: Boolean)
