package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller

// The search box of the desktop screen; Escape clears and closes the search.
@Composable
private fun SearchBox(controller: Controller, focus: FocusRequester, modifier: Modifier) {
    val shape = Skin.input
    // Drives the cyan border and is updated by onFocusChanged below.
    val focused = remember { mutableStateOf(false) }
    // Runs once, on first composition. requestFocus can throw if the requester is not yet attached
    // to a node, so a failure just leaves the box unfocused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Row(
        modifier
            .fillMaxWidth()
            .height(42.dp)
            .clip(shape)
            .background(Skin.field)
            .border(1.dp, if (focused.value) Lp.cyan else Skin.fieldEdge, shape)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative only, so it has no content description.
        Icon(LpIcons.search, null, Modifier.size(17.dp), tint = Lp.faint)
        Spacer(Modifier.width(8.dp))
        BasicTextField(
            controller.search,
            { controller.search = it },
            Modifier
                .weight(1f)
                .focusRequester(focus)
                .onFocusChanged { focused.value = it.isFocused }
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                        controller.search = ""
                        controller.searchOpen = false
                        true
                    } else {
                        false
                    }
                },
            textStyle = TextStyle(color = Lp.ink, fontSize = 14.sp),
            singleLine = true,
            cursorBrush = SolidColor(Lp.cyan),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    if (controller.search.isEmpty()) {
                        Text("Search servers", color = Lp.faint, fontSize = 14.sp, maxLines = 1)
                    }
                    // Drawn after the placeholder so the typed text and cursor sit on top of it.
                    inner()
                }
            },
        )
        // Shown only while there is text. Unlike Escape, it empties the query but leaves the
        // search open.
        if (controller.search.isNotEmpty()) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { controller.search = "" },
                contentAlignment = Alignment.Center,
            ) {
                Icon(LpIcons.x, "Clear the search", Modifier.size(15.dp), tint = Lp.muted)
            }
        }
    }
}
