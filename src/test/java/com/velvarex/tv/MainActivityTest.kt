package com.velvarex.tv

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.velvarex.stubs.LicenceServer
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInScreenAndHomeMovesTheTaskBack() {
        compose.waitUntil(20_000) { compose.onAllNodesWithText("SIGN IN").fetchSemanticsNodes().isNotEmpty() }
        val home = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)
        assertTrue(compose.activity.dispatchKeyEvent(home))
    }

    companion object {
        private lateinit var licence: LicenceServer

        @BeforeClass @JvmStatic
        fun startLicenceServer() {
            licence = LicenceServer().start()
            System.setProperty("velvarex.licence.api", licence.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopLicenceServer() = licence.stop()
    }
}
