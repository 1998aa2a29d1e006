package com.obrinex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Round profile photo, or the name's initial on an accent circle when there is no photo. */
@Composable
fun Avatar(p: VcProfile?, size: Dp, modifier: Modifier = Modifier) {
    val vc = LocalVc.current
    Box(modifier.size(size).clip(CircleShape).background(vc.accent), contentAlignment = Alignment.Center) {
        val url = p?.photoUrl
        if (url != null) AsyncImage(url, p.displayName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(p?.displayName?.trim()?.firstOrNull()?.uppercase() ?: "?", color = vc.onAccent,
            fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}
