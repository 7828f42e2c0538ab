/*
 * Names the six phases a login can be reported in; no behaviour is attached.
 */
package org.zalvotix.admin.app

enum class LoginPhase { WORKING, NEEDS_VAULT, SHOWN, CANT_SHOW, FAILED, MADE }
