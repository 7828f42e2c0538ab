/*
 * Names each thing a module can do, and gives each one a short plain-words label in words for
 * showing to the person.
 */
package org.zalvotix.admin.provider

/**
 * What a module can do, in plain words.
 */
enum class Capability(val words: String) {
    /**
     * values() and ordinal follow the order the entries are declared in.
     */
    CHECK_KEY("Check that the key still works"),
    LIST_SERVERS("List your servers"),
    BUY_SERVERS("Order and reinstall servers"),
    POWER_SERVERS("Restart and power servers"),
    DNS_RECORDS("Edit DNS records"),
    REGISTER_DOMAINS("Register domains"),
    STORE_BACKUPS("Be a backup destination"),
    VPN_ACCOUNT("Hold a VPN account"),
    HOLD_SECRETS("Hold your keys");
}
