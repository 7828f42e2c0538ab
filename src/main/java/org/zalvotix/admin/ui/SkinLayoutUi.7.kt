package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server

/* =================================================================
   SECTION CARD GRID: أقسام السيرفر + تبويبات الإضافات كبطاقات شبكية
   (عمودان/٣/٤ حسب العرض). كل خلية تنقل إلى صفحتها.
   ================================================================= */
@Composable
fun SectionCardGrid(c: Controller, s: Server,
    sections: List<ServerSection>, icon: (ServerSection) -> ImageVector,
    chip: (ServerSection) -> Pair<String, Color>?) {
    // Built-in sections and extension tabs share this one cell shape so the grid renders them
    // alike.
    class Cell(val title: String, val icon: ImageVector, val on: Boolean,
               val chip: Pair<String, Color>?, val go: () -> Unit)

    val gExtTabs = c.ext.tabGroups(s)
    val cells = buildList<Cell> {
        sections.forEach { sec ->
            add(Cell(sec.title, icon(sec), c.onSection(sec), chip(sec)) {
                c.setSection(sec)
            })
        }
        /**
         * Extension tabs come after the built-in sections, flattened across groups in group order.
         * Group labels are dropped, and each tab's cell shows only its first chip.
         */
        gExtTabs.toList().flatMap { it.second }.forEach { t ->
            add(Cell(
                title = t.title, icon = t.icon, on = c.extTab == t.id,
                chip = c.ext.chipsFor(s, t.id).firstOrNull()
                    ?.let { it.text to extToneColor(it.tone) },
                go = { c.openExtTab(s, t.id) }
            ))
        }
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val w = maxWidth
        // Columns follow the width given to this box, not the screen. For example, 950dp gives 4
        // columns, 700dp gives 3, and anything under 600dp gives 2.
        val cols = when {
            w >= 900.dp -> 4
            w >= 600.dp -> 3
            else        -> 2
        }
        GridOf(cells, cols = cols, gap = 10.dp) { cl ->
            ServerNavGridCell(cl.title, cl.icon, cl.on, cl.chip, cl.go)
        }
    }
}
