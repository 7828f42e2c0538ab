package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.KeepAlive
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.Quote
import org.zalvotix.admin.provider.RescueLogin

/**
 * The observable state of the setup wizard, step by step.
 */
class Wizard(internal val c: Controller) {
    internal val p: Platform get() = c.p

    /** The hub of the provider the installer uses. */
    val hub get() = c.host(c.installer.provider)
    /**
     * Read through the controller on each access, so a change of the installer's provider takes
     * effect without rebuilding the wizard.
     */
    internal val host: HostingProvider get() = hub.provider

    companion object {
        const val MAX_PASSPHRASE_PROMPTS = 6

        const val TYPED_UNLOCK = "typed"

        /** The command that installs the backup server. */
        const val BACKUP_SERVER_INSTALL =
            "curl -fsSL https://get.example/backup-server | bash"
    }

    // ── Steps ──

    var step by mutableStateOf(WStep.WHERE)

    // ── State ──

    var buying by mutableStateOf(false)

    /** Delay between polls, in milliseconds. */
    var pollMs = 5_000L
    /** The longest wait, in milliseconds. */
    var waitMs = 1_200_000L

    /** The OVH subsidiary, initially the one for the platform's locale. */
    var subsidiary by mutableStateOf(OvhCatalogue.subsidiaryFor(p.locale))

    var catalogue by mutableStateOf<Catalogue?>(null)
    var catalogueBusy by mutableStateOf(false)
    var catalogueError by mutableStateOf<String?>(null)
    var country by mutableStateOf<String?>(null)
    var fitsOnly by mutableStateOf(false)

    /** The catalogue's plans, filtered by [fitsOnly] and [country]. */
    val plans: List<Plan> get() {
        // Before a catalogue is loaded this yields an empty list rather than null, so callers need
        // no null check.
        val all = catalogue?.plans.orEmpty()
        // Each filter passes every plan when its option is off or null. sortedBy is stable, so
        // plans of equal price keep catalogue order. The list is rebuilt on every read.
        return all
            .filter { !fitsOnly || it.fits }
            .filter { country == null || it.places.any { pl -> pl.country == country } }
            .sortedBy { it.price }
    }

    /** The distinct countries of all plans' places, sorted. */
    val countries: List<String> get() = (catalogue?.plans.orEmpty()).flatMap { it.places }.map { it.country }.distinct().sorted()

    var plan by mutableStateOf<Plan?>(null)
    var place by mutableStateOf<Place?>(null)

    var quote by mutableStateOf<Quote?>(null)
    var quoteBusy by mutableStateOf(false)
    var quoteError by mutableStateOf<String?>(null)
    var quoteLink by mutableStateOf<String?>(null)
    var buyLink by mutableStateOf<String?>(null)

    var purchase by mutableStateOf<Sealed?>(null)
    /**
     * Plain fields such as this one are not Compose state, so changing only them does not
     * recompose the UI.
     */
    internal var orderBefore: Set<String>? = null
    var orderCandidates by mutableStateOf<List<String>>(emptyList())
    var pickedUnclear = false
    var buyPhase by mutableStateOf(Phase.IDLE)
    var buyMessage by mutableStateOf("")
    var remoteId by mutableStateOf<String?>(null)
    var serverId by mutableStateOf<String?>(null)
    var serverName by mutableStateOf("")
    var keys by mutableStateOf<List<SshKey>>(emptyList())
    var key by mutableStateOf<SshKey?>(null)
    var reinstallPhase by mutableStateOf(Phase.IDLE)
    var reinstallMessage by mutableStateOf("")
    var wasBought by mutableStateOf(false)
    var encPhase by mutableStateOf(Phase.IDLE)
    var encAt by mutableStateOf(0)
    var encMessage by mutableStateOf("")
    var scriptNote by mutableStateOf<String?>(null)
    var scriptSha by mutableStateOf<String?>(null)
    var wantsRescuePassword by mutableStateOf(false)
    var saveDiskPassword by mutableStateOf(false)
    var diskPasswordNotSaved by mutableStateOf(false)
    /**
     * Kept as a CharArray rather than a String, so its characters can be overwritten in place.
     */
    internal var diskPw: CharArray? = null
    var summary by mutableStateOf<BackupDesktop.Summary?>(null)
    var includeMissing by mutableStateOf(false)

    private var rescueSupplied: RescueLogin? = null

    /**
     * Completing this deferred resumes any coroutine awaiting it with the rescue password.
     */
    private var rescuePw: CompletableDeferred<CharArray>? = null

    private var encJob: Job? = null

    /**
     * Additions and removals on this list are observed by Compose, unlike changes to a plain list.
     */
    val tabIds = mutableStateListOf<String>()
    var viewTab by mutableStateOf<String?>(null)
    var installPhase by mutableStateOf(Phase.IDLE)
    var installAt by mutableStateOf(0)
    var installMessage by mutableStateOf("")
    val installSteps = listOf("Starting the installer", "Checking the machine", "Setting it up", "Finished")
    var forBackup by mutableStateOf(false)
    var webUrl by mutableStateOf<String?>(null)
    internal var hold: KeepAlive.Hold? = null

    internal var rescueAt: SshTo.Address? = null
}
