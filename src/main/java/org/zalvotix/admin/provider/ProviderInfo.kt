package org.zalvotix.admin.provider

/**
 * Everything the app knows about one company, written out in one place.
 */
class ProviderInfo(
    val id: String,
    val name: String,

    /** What it sells. */
    val jobs: List<ProviderJob>,

    val level: ProviderLevel,

    val country: String,

    /** What the company won't show you. */
    val privacy: String,

    /** What it can sell each of its jobs for right now. */
    val canNow: Map<ProviderJob, String>,

    /** Where it expects to be next. */
    val planned: List<String> = listOf(),

    val capabilities: Set<Capability> = setOf(),

    /** The pages of the form, top to bottom. */
    val steps: List<ConnectStep> = listOf(),

    val fields: List<SecretField> = listOf(),

    /** Tested for real. */
    val ready: Boolean = false,

    val preview: Boolean = false,

    val freeCredit: FreeCredit? = null,

    val verifiable: Boolean = true,

    val signUpUrl: String? = null,

    val caveat: String? = null,

    val guideUrl: String? = null,

    val recommended: Boolean = true,

    val buyNote: String? = null,

    val sellsDomainsHere: Boolean = true,

    val freeDns: Boolean = false,

    val automation: String = "full",

    val serversIn: List<String> = listOf(),

    val serversRecommended: Boolean = false,

    val serversAutomation: String = "semi",

    val tagline: String? = null,
    val about: String? = null,
    val dnsRecommended: Boolean = false,
    val mostPrivate: Boolean = false,
    val nameserverPath: String? = null,
    val recordPath: String? = null,
    val guided: GuidedWeb? = null,

    /** Shown under the picker while this is the selection. */
    val linkInfo: String? = null,
) {
    /** Can we walk an operator through buying from this job? Previews count for servers. */
    fun builtFor(job: ProviderJob): Boolean = built || (preview && job == ProviderJob.SERVERS)

    /** Ready, or a preview while previews are switched on. */
    val built: Boolean get() = ready || (preview && ProviderCatalogue.previews)
}
