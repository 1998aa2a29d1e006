package com.obrinex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import com.obrinex.stub.seedDemo
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts the stand-in server, launches MainActivity pointed at it,
 * signs in as the seeded owner and leaves a screenshot and the screen's text in target/start/.
 * Not part of the test run (no "Test" suffix); run it with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun start() {
        val owner = server.seedDemo()
        println("Stand-in server at ${server.url}; signing in as ${owner.email} / ${owner.password}")
        signIn(owner)
        shows("Ann")
        val out = File("target/start").apply { mkdirs() }
        // The window drawn with NATIVE graphics (Compose's captureToImage waits for a frame commit
        // that Robolectric never signals).
        rule.runOnIdle {
            val v = rule.activity.window.decorView
            val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            File(out, "screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        fun texts(n: SemanticsNode): List<String> = (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            n.children.flatMap(::texts)
        File(out, "screen.txt").writeText(texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        println("Screenshot: ${File(out, "screen.png").absolutePath}\n" + File(out, "screen.txt").readText())
    }
}
