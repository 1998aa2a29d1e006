package com.obrinex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Screen header: back button, title, and actions on the right. */
@Composable
fun ScreenBar(title: String, onBack: (() -> Unit)?, actions: @Composable RowScope.() -> Unit = {}) {
    val vc = LocalVc.current
    Row(Modifier.fillMaxWidth().background(vc.panel).padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) TextButton(onClick = onBack) { Text("‹ Back", color = vc.accent, fontSize = 15.sp) }
        Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), color = vc.text, fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        actions()
    }
}

/** One-line filter / search field. */
@Composable
fun SearchBox(value: String, onChange: (String) -> Unit, placeholder: String) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
        placeholder = { Text(placeholder) }, singleLine = true)
}

/** A count in an accent pill; nothing for 0. */
@Composable
fun CountBadge(n: Int) {
    if (n <= 0) return
    val vc = LocalVc.current
    Text("$n", color = vc.onAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 4.dp).background(vc.accent, CircleShape).padding(horizontal = 6.dp, vertical = 1.dp))
}

/** A row of tabs; [badges] go beside their labels. */
@Composable
fun Tabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit, badges: List<Int> = emptyList()) {
    val vc = LocalVc.current
    Row(Modifier.fillMaxWidth().background(vc.panel)) {
        labels.forEachIndexed { i, label ->
            Box(Modifier.weight(1f).clickable { onSelect(i) }
                .background(if (i == selected) vc.btn2Bg else vc.panel).padding(vertical = 10.dp),
                contentAlignment = Alignment.Center) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = if (i == selected) vc.accent else vc.text2, fontSize = 14.sp,
                        fontWeight = if (i == selected) FontWeight.Bold else FontWeight.Normal)
                    CountBadge(badges.getOrElse(i) { 0 })
                }
            }
        }
    }
}
