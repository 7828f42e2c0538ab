package org.zalvotix.admin.domains

/** The contact details for a domain owner, together with the check that they are complete. */
data class OwnerDetails(
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val phone: String = "",
    val line1: String = "",
    val city: String = "",
    val zip: String = "",
    val country: String = "GB",
    /** Not checked by [missing]. */
    val organisation: String = "",
    val state: String = "",
) {
    /** Human-readable gaps. Empty means the details are complete. */
    fun missing(): List<String> = buildList {
        if (firstName.isBlank()) add("first name")
        if (lastName.isBlank()) add("last name")
        // Only an '@' is required, so a blank address is reported and any text containing '@'
        // passes.
        if (!email.contains('@')) add("email address")
        if (phone.isBlank()) add("phone number")
        if (line1.isBlank()) add("street address")
        if (city.isBlank()) add("town or city")
        if (zip.isBlank()) add("postcode")
        // Length must be exactly two; blank or longer values are reported.
        if (country.length != 2) add("country")
    }
}
