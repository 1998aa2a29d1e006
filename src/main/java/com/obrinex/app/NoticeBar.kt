package com.obrinex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The transient banner of [Live.notice]; draws nothing while there is none. */
@Composable
fun NoticeBar() {
    val text = Live.notice ?: return
    val vc = LocalVc.current
    Text(text, color = vc.text, fontSize = 14.sp,
        modifier = Modifier.padding(12.dp).background(vc.row, RoundedCornerShape(10.dp)).padding(14.dp, 10.dp))
}

/** The server's notice to this account ([Vc.notice]), until OK acknowledges it. */
@Composable
fun VcNoticeDialog() {
    val text = Vc.notice ?: return
    val lock = lockText(Vc.me?.personal)
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onClick = { Vc.ackNotice() }) { Text("OK") } },
        title = { Text("Obrinex") },
        text = { Column { Text(text); if (lock.isNotEmpty()) Text(lock, fontSize = 13.sp) } },
    )
}
