package org.zalvotix.admin.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob

// ---- values and locals --------------------------------------------------------------------------

/** The smallest height or width of something you tap. */
val minTouch: Dp = 48.dp

/** When true, the pill buttons below are drawn compact (in a card title's action slot). */
val LocalCompactButtons: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Opens an address; Root provides it from the controller. */
val LocalOpenUrl: ProvidableCompositionLocal<(String) -> Unit> = staticCompositionLocalOf { {} }

/** The face for addresses, keys and commands. */
val MonoFamily: FontFamily = FontFamily.Monospace

/** White at a softer strength, for the quieter text on a strong fill. */
val whiteSoft: Color = Color.White.copy(alpha = 0.72f)

// ---- text ---------------------------------------------------------------------------------------

/** The text style of a chip's label at [size]. */
fun chipText(size: TextUnit, weight: FontWeight = FontWeight.Normal): TextStyle =
    TextStyle(fontSize = size, fontWeight = weight, lineHeight = size * 1.2f)

/** Nudges a chip's label up by half a point, so it sits in the optical middle of the chip. */
fun chipLift(m: Modifier): Modifier = m.offset(y = (-0.5).dp)

// ---- setup steps --------------------------------------------------------------------------------

/** The icon of a setup step, by its id. */
fun stepIconOf(stepId: String): ImageVector = when (stepId) {
    "key", "devicekey", "keyhygiene" -> LpIcons.key
    "harden" -> LpIcons.shield
    "encrypt", "unlock", "unlocksaved" -> LpIcons.lock
    "backups", "bsinstall" -> LpIcons.drive
    "domain", "domainco", "webaddress", "dnsrecords" -> LpIcons.globe
    "pair", "connect" -> LpIcons.link
    "devices" -> LpIcons.phone
    "sshvpn", "vpnsaved" -> LpIcons.libreVpn
    "reach" -> LpIcons.wifi
    "install", "lpready", "reinstall" -> LpIcons.download
    "buy" -> LpIcons.cloud
    "company", "hostco" -> LpIcons.server
    "pick" -> LpIcons.list
    "look" -> LpIcons.appearance
    else -> LpIcons.checkCircle
}

/** The colour of what a step found: green done, amber found or wrong, accent to do, muted skipped. */
fun stateTint(st: StepStatus): Color = when (st) {
    is StepStatus.Done -> Lp.green
    is StepStatus.Found -> Lp.amber
    is StepStatus.Wrong -> Lp.amber
    StepStatus.ToDo -> Lp.cyan
    StepStatus.Skipped -> Lp.muted
}

/** The icon of what a step found, matching [stateTint]. */
fun stateIcon(st: StepStatus): ImageVector = when (st) {
    is StepStatus.Done -> LpIcons.checkCircle
    is StepStatus.Found -> LpIcons.warn
    is StepStatus.Wrong -> LpIcons.alert
    StepStatus.ToDo -> LpIcons.arrowRight
    StepStatus.Skipped -> LpIcons.skip
}

/** An [Actor] kept for as long as the caller is shown. */
@Composable
fun rememberActor(c: Controller): Actor = remember(c) { Actor(c) }

/** Skips [step] for now when the engine allows it, and moves the installer on. */
fun skipStep(c: Controller, step: InstallStep, x: StepCtx) {
    if (Engine.skip(step, x)) c.installer.advance()
}

// ---- modifiers ----------------------------------------------------------------------------------

/** Turns the element round and round while [on], for a refresh icon at work. */
fun Modifier.spin(on: Boolean): Modifier = composed {
    if (!on) return@composed Modifier
    val angle by rememberInfiniteTransition().animateFloat(
        0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
    )
    Modifier.rotate(angle)
}

/** Draws an accent ring in [shape] while the element has keyboard focus. */
fun Modifier.focusRing(shape: Shape): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    Modifier.onFocusChanged { focused = it.isFocused }
        .then(if (focused) Modifier.border(2.dp, Look.palette.accent, shape) else Modifier)
}

// ---- companies ----------------------------------------------------------------------------------

/** The name of the company that sold a domain, found in the registrar's name; null if unknown. */
fun sellerName(registrar: String?): String? = ProviderCatalogue.registrarNamed(registrar)?.name

/** The companies that can keep a domain's DNS records. */
fun dnsCompanies(): List<ProviderInfo> = ProviderCatalogue.forJob(ProviderJob.DNS)

/** The badge saying how much of a server order runs by itself: "full", "semi" or by hand. */
fun automationPill(level: String): Pair<String, Color> = when (level) {
    "full" -> "Fully automatic" to Lp.green
    "semi" -> "Partly automatic" to Lp.orange
    else -> "By hand" to Lp.muted
}

/** The badge of the companies that keep the least about you. */
fun privatePill(): Pair<String, Color> = "Most private" to Lp.violet

/** [this] with a zero-width space after each dot, dash and underscore, so a long name can wrap there. */
fun String.breakable(): String = replace(Regex("([._-])"), "$1\u200B")

// ---- servers ------------------------------------------------------------------------------------

/** How a server's reach reads: its icon, a word and a colour. */
fun reachLook(r: Reach): Triple<ImageVector, String, Color> = when (r) {
    Reach.ONLINE -> Triple(LpIcons.checkCircle, "Online", Lp.green)
    Reach.UNREACHABLE -> Triple(LpIcons.alert, "Offline", Lp.red)
    Reach.WAITING_UNLOCK -> Triple(LpIcons.lock, "Waiting to unlock", Lp.amber)
    Reach.CHECKING -> Triple(LpIcons.refresh, "Checking", Lp.cyan)
    Reach.UNKNOWN -> Triple(LpIcons.infoCircle, "Not checked yet", Lp.muted)
}

/**
 * Whether [s]'s page offers [sec]. A server reached only through its pairing offers just the
 * sections its pairing lists (all of them when it lists none); any other server offers them all.
 */
fun sectionShown(c: Controller, s: Server, sec: ServerSection): Boolean {
    val p = s.paired
    if (p == null || c.hasSsh(s)) return true
    return p.sections.isEmpty() || sec.name.lowercase() in p.sections
}

// ---- settings and keys --------------------------------------------------------------------------

/** Saves a change [f] made on the portal card; a change there counts as the person's own pick. */
fun portalCardSet(c: Controller, s: Settings, f: (Settings) -> Settings) {
    c.updateSettings(f(s).copy(portalChosen = true))
}

/** Runs a user sheet's action in the background; the error it returns (or none) becomes the sheet's error line. */
fun userSheetRun(c: Controller, error: MutableState<String?>, block: suspend () -> String?) {
    error.value = null
    c.scope.launch { error.value = block() }
}
