/*
 * Renders PhotoCropDialog on its own under a plain Compose rule and checks the bytes its "Use
 * photo" callback hands back. The source is 1000×800 and green, with a red strip over the left 100
 * pixels and a blue strip over the right 100. Keeping the centred 800-pixel square spans x 100 to
 * 900, which cuts both strips off. So the output must be PhotoCrop.SIDE wide and high, and green
 * near its left edge, centre and right edge.
 */
package com.obrinex.app

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoCropTest {
    /**
     * The Compose rule needs an activity to host its content. This rule runs first (order 0) and
     * registers ComponentActivity with the package manager so Robolectric can start it.
     */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val rule = createComposeRule()

    /** The comments' worked example: 1000×800 at zoom 1 keeps the centred 800-pixel square. */
    @Test fun usePhotoKeepsTheCentredSquare() {
        val src = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.GREEN)
            val c = Canvas(this)
            c.drawRect(0f, 0f, 100f, 800f, Paint().apply { color = Color.RED })
            c.drawRect(900f, 0f, 1000f, 800f, Paint().apply { color = Color.BLUE })
        }
        var out: ByteArray? = null
        rule.setContent { ObrinexTheme { PhotoCropDialog(src, {}, { out = it }) } }
        rule.onNodeWithText("Use photo").performClick()
        // The result arrives through the callback rather than at once, so the test polls for up to
        // ten seconds before decoding.
        rule.waitUntil(10_000) { out != null }
        val b = BitmapFactory.decodeByteArray(out, 0, out!!.size)
        assertEquals(PhotoCrop.SIDE, b.width)
        assertEquals(PhotoCrop.SIDE, b.height)
        // The pixels are sampled on the middle row at x 3, the centre and SIDE − 4; a red or blue
        // strip left in would fail the first or last sample.
        for (x in listOf(3, PhotoCrop.SIDE / 2, PhotoCrop.SIDE - 4)) {
            val p = b.getPixel(x, PhotoCrop.SIDE / 2)
            assertTrue("green at $x: ${Integer.toHexString(p)}", Color.green(p) > 200 && Color.red(p) < 60 && Color.blue(p) < 60)
        }
    }
}
