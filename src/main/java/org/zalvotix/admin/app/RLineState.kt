/*
 * Lists the five states a checklist line can show.
 */
package org.zalvotix.admin.app

enum class RLineState { WAITING, DOING, DONE, FAILED, SKIPPED }
