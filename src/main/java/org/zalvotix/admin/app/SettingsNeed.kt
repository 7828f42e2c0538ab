/*
 * Holds three read-only strings (text, button, page) with no logic or checks.
 */
package org.zalvotix.admin.app

class SettingsNeed(val text: String, val button: String, val page: String)
