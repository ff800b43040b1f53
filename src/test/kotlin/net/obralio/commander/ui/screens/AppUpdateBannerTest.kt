/*
 * Checks the update banner on the Devices screen, which compares the release the relay offers with
 * this app's version 1.0. devicesWithRelease starts a relay offering a given version together with
 * a random APK and shows the screen. started then waits for the next activity the app launches,
 * which is either the package installer or the unknown-sources setting, depending on the install
 * permission set on the shadow package manager. The last test checks that an equal version shows
 * no banner and checks AppUpdater.isNewer directly.
 */
package net.obralio.commander.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlin.random.Random
import net.obralio.commander.CommanderApp
import net.obralio.commander.net.AppUpdater
import net.obralio.commander.showScreen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.relay.AppRelease
import stubs.relay.RelayStandIn
import stubs.relay.appRelease

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class AppUpdateBannerTest {
    @get:Rule val compose = createComposeRule()
    /**
     * The bytes are random, so the byte-for-byte comparison after the download proves the file
     * came from the relay.
     */
    private val apk = Random.nextBytes(150_000)
    private val banner = "Commander update available"
    private val app: CommanderApp = ApplicationProvider.getApplicationContext()

    /** The Devices screen (the banner's place) with the fleet offering [version]; this app is 1.0. */
    private fun devicesWithRelease(version: String): RelayStandIn =
        RelayStandIn.start { appRelease = AppRelease(version, apk) }.also { compose.showScreen { nav -> DevicesScreen(nav) } }

    private fun waitFor(text: String) = compose.waitUntil(8_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The next activity the screen starts. */
    private fun started(): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the value is captured in the same
        // step it is seen non-null.
        compose.waitUntil(8_000) { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test fun updateDownloadsTheNewerApkAndOpensTheInstaller() {
        // With the permission granted, Update should download the APK and go straight to the
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        devicesWithRelease("1.1")
        waitFor("v1.1 (current v1.0)")
        compose.onNodeWithText("Update").performClick()
        val install = started()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is served through the app's file provider under the path
        // apk/commander-<version>.apk, which matches the file checked on the next line.
        assertEquals("content://${app.packageName}.fileprovider/apk/commander-1.1.apk", install.dataString)
        // The downloaded file is stored at filesDir/apk/commander-1.1.apk.
        assertArrayEquals(apk, File(app.filesDir, "apk/commander-1.1.apk").readBytes())
    }

    @Test fun withoutInstallPermissionUpdateOpensTheSettingAndDismissHides() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // Robolectric keeps it from test to test
        devicesWithRelease("2.0")
        waitFor(banner)
        compose.onNodeWithText("Update").performClick()
        val setting = started()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals("package:${app.packageName}", setting.dataString)
        // The toast is read through ShadowToast, which AnyThreadToast extends, so it is recorded
        // even when shown off the main thread.
        assertEquals("Allow installing apps from Commander, then tap Update again", ShadowToast.getTextOfLatestToast())
        // Without permission nothing is downloaded, so the apk folder is never created.
        assertFalse(File(app.filesDir, "apk").exists())

        compose.onNodeWithText("Dismiss").performClick()
        compose.onNodeWithText(banner).assertDoesNotExist()
    }

    @Test fun anEqualVersionShowsNothing() {
        val relay = devicesWithRelease("1.0")
        // asked counts the relay's answers to release queries, and one answer means the screen has
        // checked for an update.
        compose.waitUntil(8_000) { relay.fleet.appRelease!!.asked == 1 }
        Thread.sleep(300) // the answer reaches the banner
        compose.waitForIdle()
        compose.onNodeWithText(banner).assertDoesNotExist()
        // Versions compare by their numbers: 1.0.0 is this version, 1.0.1 a newer one.
        val updater = AppUpdater(app, CommanderApp.instance.settings)
        assertFalse(updater.isNewer(AppUpdater.ApkInfo("1.0.0", 0, "")))
        assertTrue(updater.isNewer(AppUpdater.ApkInfo("1.0.1", 0, "")))
    }
}
