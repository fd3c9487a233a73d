// The README's start: runs the stand-ins of stubs/ on this machine and launches MainActivity under
// Robolectric (the app's host here), printing the first screen's text and saving a screenshot.
package com.velvarex.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.velvarex.tv.MainActivity
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartNative {
    @Test
    fun start() = launch(native = true)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StartLegacy {
    @Test
    fun start() = launch(native = false)
}

private fun roots(v: View): List<ViewRootForTest> = when (v) {
    is ViewRootForTest -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
    else -> emptyList()
}

private fun textNodes(n: SemanticsNode): List<SemanticsNode> =
    (if (n.config.getOrNull(SemanticsProperties.Text) != null) listOf(n) else emptyList()) +
        n.children.flatMap { textNodes(it) }

private fun launch(native: Boolean) {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val decor = activity.window.decorView
    // The licence check runs on a background thread: wait for the screen that follows the splash.
    var nodes = emptyList<SemanticsNode>()
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        nodes = roots(decor).flatMap { textNodes(it.semanticsOwner.unmergedRootSemanticsNode) }
        if (nodes.any { n -> n.config[SemanticsProperties.Text].any { it.text == "SIGN IN" } }) break
        Thread.sleep(100)
    }
    nodes.forEach { n -> println(n.config[SemanticsProperties.Text].joinToString(" ") { it.text }) }
    val out = File("target/start-screen.png")
    if (native) {
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } else {
        val img = BufferedImage(decor.width, decor.height, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0x04060E); g.fillRect(0, 0, img.width, img.height)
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
