package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import org.zalvotix.admin.app.DomainBuy
import org.zalvotix.admin.domains.OwnerDetails

/** The owner's details a shop registers the name to, typed once into [DomainBuy.owner]. */
@Composable
fun BuyOwnerCard(buy: DomainBuy) {
    val o = buy.owner
    PageCard(LpIcons.user, "Who owns it", "The company registers the name to these details") {
        @Composable fun field(label: String, value: String, set: (String) -> OwnerDetails) =
            LpField(label, value, { buy.owner = set(it) }, Modifier.fillMaxWidth())
        field("First name", o.firstName) { o.copy(firstName = it) }
        field("Last name", o.lastName) { o.copy(lastName = it) }
        field("Organisation (if any)", o.organisation) { o.copy(organisation = it) }
        field("Email address", o.email) { o.copy(email = it) }
        field("Phone number", o.phone) { o.copy(phone = it) }
        field("Street address", o.line1) { o.copy(line1 = it) }
        field("Town or city", o.city) { o.copy(city = it) }
        field("State or province", o.state) { o.copy(state = it) }
        field("Postcode", o.zip) { o.copy(zip = it) }
        field("Country (two letters, like GB)", o.country) { o.copy(country = it) }
    }
}
