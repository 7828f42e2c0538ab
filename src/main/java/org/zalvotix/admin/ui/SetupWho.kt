/*
 * Six setup states as plain constants with no attached behavior.
 */
package org.zalvotix.admin.ui

enum class SetupWho {
    YOU,
    AUTO,
    DONE,
    CHECKING,
    COULDNT,
    OFFER,
}
