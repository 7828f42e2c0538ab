package org.zalvotix.admin.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BatteryFull
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.DonutLarge
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Handyman
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.VpnLock
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The house icon set: line icons, one name per meaning, backed by the Material outlined glyphs.
 * Names that mean the same thing share a glyph (x / close, plus / add, trash / bin ...).
 */
object LpIcons {
    val warn: ImageVector get() = Icons.Outlined.WarningAmber
    val check: ImageVector get() = Icons.Outlined.Check
    val key: ImageVector get() = Icons.Outlined.Key
    val refresh: ImageVector get() = Icons.Outlined.Refresh
    val shield: ImageVector get() = Icons.Outlined.Shield
    val checkCircle: ImageVector get() = Icons.Outlined.CheckCircle
    val clock: ImageVector get() = Icons.Outlined.Schedule
    val infoCircle: ImageVector get() = Icons.Outlined.Info
    val lock: ImageVector get() = Icons.Outlined.Lock
    val server: ImageVector get() = Icons.Outlined.Dns
    val drive: ImageVector get() = Icons.Outlined.Storage
    val arrowRight: ImageVector get() = Icons.AutoMirrored.Outlined.ArrowForward
    val x: ImageVector get() = Icons.Outlined.Close
    val close: ImageVector get() = Icons.Outlined.Close
    val alert: ImageVector get() = Icons.Outlined.ErrorOutline
    val globe: ImageVector get() = Icons.Outlined.Public
    val nsGlobe: ImageVector get() = Icons.Outlined.Language
    val external: ImageVector get() = Icons.AutoMirrored.Outlined.OpenInNew
    val ext: ImageVector get() = Icons.AutoMirrored.Outlined.OpenInNew
    val externalLink: ImageVector get() = Icons.AutoMirrored.Outlined.OpenInNew
    val open: ImageVector get() = Icons.AutoMirrored.Outlined.OpenInNew
    val update: ImageVector get() = Icons.Outlined.SystemUpdate
    val power: ImageVector get() = Icons.Outlined.PowerSettingsNew
    val link: ImageVector get() = Icons.Outlined.Link
    val trash: ImageVector get() = Icons.Outlined.Delete
    val bin: ImageVector get() = Icons.Outlined.Delete
    val plus: ImageVector get() = Icons.Outlined.Add
    val add: ImageVector get() = Icons.Outlined.Add
    val download: ImageVector get() = Icons.Outlined.Download
    val phone: ImageVector get() = Icons.Outlined.PhoneAndroid
    val grid: ImageVector get() = Icons.Outlined.GridView
    val terminal: ImageVector get() = Icons.Outlined.Terminal
    val cloud: ImageVector get() = Icons.Outlined.Cloud
    val mail: ImageVector get() = Icons.Outlined.Mail
    val user: ImageVector get() = Icons.Outlined.Person
    val users: ImageVector get() = Icons.Outlined.Group
    val copy: ImageVector get() = Icons.Outlined.ContentCopy
    val wrench: ImageVector get() = Icons.Outlined.Build
    val repair: ImageVector get() = Icons.Outlined.Handyman
    val home: ImageVector get() = Icons.Outlined.Home
    val bolt: ImageVector get() = Icons.Outlined.Bolt
    val search: ImageVector get() = Icons.Outlined.Search
    val activity: ImageVector get() = Icons.AutoMirrored.Outlined.ShowChart
    val list: ImageVector get() = Icons.AutoMirrored.Outlined.List
    val bell: ImageVector get() = Icons.Outlined.NotificationsNone
    val bellOff: ImageVector get() = Icons.Outlined.NotificationsOff
    val bothWays: ImageVector get() = Icons.Outlined.SwapHoriz
    val unlock: ImageVector get() = Icons.Outlined.LockOpen
    val chevronDown: ImageVector get() = Icons.Outlined.ExpandMore
    val chevronUp: ImageVector get() = Icons.Outlined.ExpandLess
    val chevron: ImageVector get() = Icons.Outlined.ChevronRight
    val chevronRight: ImageVector get() = Icons.Outlined.ChevronRight
    val chevronLeft: ImageVector get() = Icons.Outlined.ChevronLeft
    val monitor: ImageVector get() = Icons.Outlined.DesktopWindows
    val folder: ImageVector get() = Icons.Outlined.Folder
    val appearance: ImageVector get() = Icons.Outlined.Palette
    val calendar: ImageVector get() = Icons.Outlined.CalendarToday
    val arrowLeft: ImageVector get() = Icons.AutoMirrored.Outlined.ArrowBack
    val back: ImageVector get() = Icons.AutoMirrored.Outlined.ArrowBack
    val edit: ImageVector get() = Icons.Outlined.Edit
    val pencil: ImageVector get() = Icons.Outlined.Edit
    val notes: ImageVector get() = Icons.AutoMirrored.Outlined.Notes
    val skip: ImageVector get() = Icons.Outlined.SkipNext
    val wifi: ImageVector get() = Icons.Outlined.Wifi
    val gear: ImageVector get() = Icons.Outlined.Settings
    val eye: ImageVector get() = Icons.Outlined.Visibility
    val eyeOff: ImageVector get() = Icons.Outlined.VisibilityOff
    val help: ImageVector get() = Icons.AutoMirrored.Outlined.HelpOutline
    val moreH: ImageVector get() = Icons.Outlined.MoreHoriz
    val file: ImageVector get() = Icons.AutoMirrored.Outlined.InsertDriveFile
    val music: ImageVector get() = Icons.Outlined.MusicNote
    val pause: ImageVector get() = Icons.Outlined.Pause
    val sliders: ImageVector get() = Icons.Outlined.Tune
    val photos: ImageVector get() = Icons.Outlined.Photo
    val qr: ImageVector get() = Icons.Outlined.QrCode
    val signIn: ImageVector get() = Icons.AutoMirrored.Outlined.Login
    val signOut: ImageVector get() = Icons.AutoMirrored.Outlined.Logout
    val sparkle: ImageVector get() = Icons.Outlined.AutoAwesome
    val userPlus: ImageVector get() = Icons.Outlined.PersonAdd
    val invite: ImageVector get() = Icons.Outlined.PersonAdd
    val broom: ImageVector get() = Icons.Outlined.CleaningServices
    val upload: ImageVector get() = Icons.Outlined.Upload
    val compass: ImageVector get() = Icons.Outlined.Explore
    val hash: ImageVector get() = Icons.Outlined.Tag
    val video: ImageVector get() = Icons.Outlined.Videocam
    val code: ImageVector get() = Icons.Outlined.Code
    val crown: ImageVector get() = Icons.Outlined.WorkspacePremium
    val keyboard: ImageVector get() = Icons.Outlined.Keyboard
    val star: ImageVector get() = Icons.Outlined.StarBorder
    val battery: ImageVector get() = Icons.Outlined.BatteryFull
    val book: ImageVector get() = Icons.AutoMirrored.Outlined.MenuBook
    val camera: ImageVector get() = Icons.Outlined.CameraAlt
    val chat: ImageVector get() = Icons.AutoMirrored.Outlined.Chat
    val clipboard: ImageVector get() = Icons.Outlined.ContentPaste
    val cubes: ImageVector get() = Icons.Outlined.ViewInAr
    val grip: ImageVector get() = Icons.Outlined.DragIndicator
    val mic: ImageVector get() = Icons.Outlined.Mic
    val ringOutline: ImageVector get() = Icons.Outlined.DonutLarge
    val rocket: ImageVector get() = Icons.Outlined.RocketLaunch
    val CheckShield: ImageVector get() = Icons.Outlined.VerifiedUser
    val Heart: ImageVector get() = Icons.Outlined.FavoriteBorder
    val libreVpn: ImageVector get() = Icons.Outlined.VpnLock
    val libreVault: ImageVector get() = Icons.Outlined.Password
}
