// The README's start: runs the stand-ins of stubs/ on this machine and launches MainActivity under
// Robolectric (the app's host here), printing the first screen's text and saving a screenshot.
package com.velvarex.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.velvarex.tv.MainActivity
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

fun main() {
    val licence = LicenceServer().start()
    val xtream = XtreamPanel().start()
    val stalker = StalkerPortal().start()
    System.setProperty("velvarex.licence.api", licence.baseUrl)
    println("Licence server stand-in: ${licence.baseUrl}")
    println("Xtream Codes panel stand-in: ${xtream.baseUrl}")
    println("Stalker portal stand-in: ${stalker.baseUrl}")
    // Robolectric's native graphics draw real pixels, but its runtime ships for x86_64 Linux only;
    // elsewhere the screenshot is drawn from the screen's layout (text and bounds).
    val native = System.getProperty("os.arch") in setOf("amd64", "x86_64")
    val result = JUnitCore.runClasses(if (native) StartNative::class.java else StartLegacy::class.java)
    result.failures.forEach { println(it.trace) }
    listOf(licence::stop, xtream::stop, stalker::stop).forEach { it() }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartNative {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() = launch(compose, native = true)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-mdpi")
class StartLegacy {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() = launch(compose, native = false)
}

private fun textNodes(n: SemanticsNode): List<SemanticsNode> =
    (if (n.config.getOrNull(SemanticsProperties.Text) != null) listOf(n) else emptyList()) +
        n.children.flatMap { textNodes(it) }

private fun launch(compose: AndroidComposeTestRule<*, MainActivity>, native: Boolean) {
    // The licence check runs on a background thread: wait for the screen that follows the splash.
    runCatching { compose.waitUntil(20_000) { compose.onAllNodesWithText("SIGN IN").fetchSemanticsNodes().isNotEmpty() } }
    val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
    val nodes = textNodes(root)
    nodes.forEach { n -> println(n.config[SemanticsProperties.Text].joinToString(" ") { it.text }) }
    val out = File("target/start-screen.png")
    if (native) {
        val view = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bmp)) }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } else {
        val w = root.size.width; val h = root.size.height
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0x04060E); g.fillRect(0, 0, w, h)
        for (n in nodes) {
            val b = n.boundsInRoot
            g.color = Color(0x29E7FF); g.drawRect(b.left.toInt(), b.top.toInt(), b.width.toInt(), b.height.toInt())
            g.color = Color.WHITE
            g.drawString(n.config[SemanticsProperties.Text].joinToString(" ") { it.text }, b.left.toInt() + 2, b.bottom.toInt() - 4)
        }
        ImageIO.write(img, "png", out)
    }
    println("Screenshot: ${out.absolutePath}")
}
