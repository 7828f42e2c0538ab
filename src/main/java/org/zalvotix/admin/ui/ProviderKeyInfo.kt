/*
 * Shows a "Why a key?" info button whose fixed text fills in Brand.name and the provider's name,
 * stating that no website password is asked for.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.provider.ProviderInfo

private class ProviderKeyInfo(private val info: ProviderInfo) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        InfoButton(
            "Why a key?",
            "A key lets ${Brand.name} ask ${info.name} a question without your website password, " +
                "which ${Brand.name} never asks for. You can delete the key on ${info.name}'s site at any time.",
        )
    }
}
