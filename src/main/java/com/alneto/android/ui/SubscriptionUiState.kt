package com.alneto.android.ui

import com.alneto.android.data.SubscriptionAccount
import com.alneto.android.data.SubscriptionCatalog
import com.alneto.android.data.SubscriptionClaim

/**
 * The checkout sheet's state: the catalog and the account's current membership, the claim just
 * submitted (receipt) with the e-mail it was sent for, and the result of an order lookup.
 */
data class SubscriptionUiState(
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val catalog: SubscriptionCatalog? = null,
    val account: SubscriptionAccount? = null,
    val receipt: SubscriptionClaim? = null,
    val submittedEmail: String = "",
    val claimLookup: SubscriptionClaim? = null,
)
