package org.zalvotix.admin.desktop

import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import dev.datlag.kcef.KCEF
import java.awt.Dimension
import java.io.Closeable
import java.io.File
import java.util.ServiceLoader
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.skia.Image
import org.zalvotix.admin.api.Edition
import org.zalvotix.admin.api.EditionBoot
import org.zalvotix.admin.api.EditionDefaults
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.cli.CliClient
import org.zalvotix.admin.cli.CliExecutor
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.DesktopAppLoginDoor
import org.zalvotix.admin.platform.DesktopPlatform
import org.zalvotix.admin.platform.DesktopVaultLink
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.InstanceReply
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyMove
import org.zalvotix.admin.platform.SingleInstance
import org.zalvotix.admin.platform.WindowMemory
import org.zalvotix.admin.ui.AppVisibility
import org.zalvotix.admin.ui.LibreAdminApp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.StateObjects
import org.zalvotix.admin.ui.Startup
import org.zalvotix.admin.ui.TitleBarContent
import org.zalvotix.admin.ui.titleBarPage

/**
 * The desktop start. With no words it opens the window; `--demo` (or the `LP_DEMO` flag, see
 * [DemoPlatform.requested]) opens it over the invented library; a single app link opens the
 * window with that link; any other words are the command line, answered by the app that is open.
 *
 * One window per directory: the first start holds [SingleInstance]'s lock, and a second start
 * asks that one to come to the front (or to open its link) and exits.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun main(args: Array<String>) {
    val demo = DemoPlatform.requested(args)
    // --demo is ours, not a command word: the command line would call it a usage mistake.
    val words = args.filter { it != "--demo" }
    val link = words.singleOrNull()?.takeIf { w -> Brand.data.acceptedLinkStarts.any { w.startsWith(it) } }
    // The command line builds no platform: it only asks the open app (exit 3 when none is open).
    if (words.isNotEmpty() && link == null) exitProcess(CliClient.run(words, SingleInstance.folder(demo)))

    // Before the lock: a legacy dir is only joined into a new dir that holds no instance.lock yet.
    if (!demo) runCatching { LegacyMove.run() }
    val dir = SingleInstance.folder(demo)
    val inst = SingleInstance.claim(dir)
    if (inst == null) {
        // Another copy is open: it comes to the front, or opens the link, and this one ends.
        val r = if (link != null) SingleInstance.send(dir, "link", mapOf("link" to link))
            else SingleInstance.send(dir, "show")
        if (r?.ok != true) System.err.println("${Brand.name} is already open, but it didn't answer.")
        exitProcess(if (r?.ok == true) 0 else 1)
    }

    StateObjects.warm()
    // A build that carries an edition names it in META-INF/services; the base program has none.
    EditionBoot.start(ServiceLoader.load(Edition::class.java).firstOrNull())
    val c = if (demo) {
        // The demo seeds its own library (DemoData) into the controller.
        DemoPlatform.controller(JvmCrypto, Device())
    } else {
        Controller(DesktopPlatform.create()).also {
            it.loadLibrary()
            EditionDefaults.brand?.let(it::applyEditionDefaults)
        }
    }
    val p = c.p

    // Run off the UI thread: each one comes on the instance's own client thread.
    val cli = CliExecutor(c)
    inst.on("cli") { a -> cli.run(a["cmd"].orEmpty(), a - "cmd") }
    inst.on("show") { c.bringToFront?.invoke(); InstanceReply(true) }
    inst.on("link") { a ->
        val raw = a["link"].orEmpty()
        SwingUtilities.invokeLater { c.bringToFront?.invoke(); c.openLink(raw) }
        InstanceReply(true)
    }

    // The intro only starts on a first launch with no servers, so it comes after the library.
    c.startIntro()
    Startup.enabled = true
    p.selfUpdate?.start(c.scope)
    val doors = mutableListOf<Closeable>()
    if (!demo) {
        p.appLogins.attach(c)
        DesktopAppLoginDoor.defaultSocket()?.let { DesktopAppLoginDoor(c, it) }?.let { if (it.start()) doors += it }
        DesktopVaultLink.defaultSocket()?.let { DesktopVaultLink(c, it) }?.let { if (it.start()) doors += it }
    }
    c.startPolling()

    val icon = File(Brand.installDir, "lib/${Brand.name}.png").takeIf { it.isFile }?.let { f ->
        runCatching { BitmapPainter(Image.makeFromEncoded(f.readBytes()).toComposeImageBitmap()) }.getOrNull()
    }
    // A demo run writes no file, so it neither reads nor keeps the window's place.
    val remembered = if (demo) null else WindowMemory.load()
    var closing = false
    var focusedOnce = false

    application {
        val state = rememberWindowState(
            placement = if (remembered?.maximized == true) WindowPlacement.Maximized else WindowPlacement.Floating,
            position = remembered?.let { m -> if (m.x != null && m.y != null) WindowPosition(m.x.dp, m.y.dp) else null }
                ?: WindowPosition(Alignment.Center),
            size = remembered?.let { DpSize(it.width.dp, it.height.dp) } ?: DpSize(1200.dp, 800.dp),
        )
        // The size and place the window had when last not maximized: a maximized window keeps them.
        val floating = remember { Floating(remembered) }
        fun quit() {
            if (closing) return
            closing = true
            if (!demo) WindowMemory.save(floating.memory(state, c))
            c.stopPolling()
            runCatching { c.keys.agent.stop() }
            doors.forEach { runCatching { it.close() } }
            inst.close()
            runCatching { KCEF.disposeBlocking() }
            exitApplication()
        }

        Window(
            onCloseRequest = ::quit,
            state = state,
            title = Brand.name,
            icon = icon,
            decoration = WindowDecoration.Undecorated(),
        ) {
            LaunchedEffect(Unit) {
                window.minimumSize = Dimension(WindowMemory.MIN_W, WindowMemory.MIN_H)
                c.bringToFront = {
                    SwingUtilities.invokeLater {
                        state.isMinimized = false
                        window.toFront()
                        window.requestFocus()
                    }
                }
                link?.let(c::openLink)
            }
            LaunchedEffect(state) {
                snapshotFlow { state.isMinimized }.collect { AppVisibility.visible = !it }
            }
            if (!demo) LaunchedEffect(state) {
                // Kept on move and resize, once the window has come to rest.
                snapshotFlow { Triple(state.size, state.position, state.placement) }.collectLatest {
                    delay(500)
                    WindowMemory.save(floating.memory(state, c))
                }
            }
            // The watcher's own start looks at once; coming back to the window looks again when due.
            val focused = LocalWindowInfo.current.isWindowFocused
            LaunchedEffect(focused) {
                if (focused && focusedOnce) p.selfUpdate?.resumed(c.scope)
                if (focused) focusedOnce = true
            }

            // Text and icons that name no colour take the palette's ink, as the sheets give theirs.
            CompositionLocalProvider(LocalContentColor provides Lp.ink) {
            LibreAdminApp(c) {
                WindowDraggableArea {
                    TitleBarContent(
                        page = titleBarPage(c),
                        maximized = state.placement == WindowPlacement.Maximized,
                        onMinimize = { state.isMinimized = true },
                        onMaximize = {
                            state.placement = if (state.placement == WindowPlacement.Maximized) WindowPlacement.Floating
                                else WindowPlacement.Maximized
                        },
                        onClose = ::quit,
                    )
                }
            }
            }
        }
    }
}

/** The last floating size and place of the window, for [WindowMemory]. */
private class Floating(m: WindowMemory?) {
    var width = m?.width ?: 1200
    var height = m?.height ?: 800
    var x = m?.x
    var y = m?.y

    fun memory(state: WindowState, c: Controller): WindowMemory {
        if (state.placement == WindowPlacement.Floating && !state.isMinimized) {
            width = state.size.width.value.toInt()
            height = state.size.height.value.toInt()
            (state.position as? WindowPosition.Absolute)?.let { x = it.x.value.toInt(); y = it.y.value.toInt() }
        }
        return WindowMemory(
            width, height, x, y,
            maximized = state.placement == WindowPlacement.Maximized,
            theme = c.settings.themePreset, accent = c.settings.themeAccent,
        )
    }
}

/**
 * Reads the saved library back from the platform's storage into the controller, the way
 * [Controller.save] writes it: an appJson-encoded [Library]. Nothing saved yet leaves the
 * controller empty; text that does not decode is logged and left unread.
 */
fun Controller.loadLibrary() {
    val text = p.storage.load() ?: return
    val lib = try {
        appJson.decodeFromString(Library.serializer(), text)
    } catch (e: Exception) {
        p.log("library: ${p.storage.location} couldn't be read: ${e.javaClass.simpleName}: ${e.message?.take(160)}")
        return
    }
    servers.clear(); servers.addAll(lib.servers)
    accounts.clear(); accounts.addAll(lib.accounts)
    settings = lib.settings
    providers.applySandbox()
}
