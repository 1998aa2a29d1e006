package com.obrinex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Call as CallIcon

/** The app's icons, taken from the Material icon set. */
object CallIcons {
    val Call: ImageVector get() = Icons.Filled.CallIcon
    val CallEnd: ImageVector get() = Icons.Filled.CallEnd
    val FlipCamera: ImageVector get() = Icons.Filled.FlipCameraAndroid
    val MicOff: ImageVector get() = Icons.Filled.MicOff
    val Speaker: ImageVector get() = Icons.AutoMirrored.Filled.VolumeUp
    val Videocam: ImageVector get() = Icons.Filled.Videocam
    val eye: ImageVector get() = Icons.Filled.Visibility
    val eyeOff: ImageVector get() = Icons.Filled.VisibilityOff
    val camera: ImageVector get() = Icons.Filled.PhotoCamera
    val keyboard: ImageVector get() = Icons.Filled.Keyboard
    val emoji: ImageVector get() = Icons.Filled.EmojiEmotions
    val bolt: ImageVector get() = Icons.Filled.Bolt
    val attach: ImageVector get() = Icons.Filled.AttachFile
    val send: ImageVector get() = Icons.AutoMirrored.Filled.Send
}
