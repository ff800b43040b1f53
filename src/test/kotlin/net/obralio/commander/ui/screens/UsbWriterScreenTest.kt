/*
 * Robolectric Compose tests drive UsbWriterScreen through its raw-image, wipe, format,
 * diagnostics, copy and install flows. They run against a RelayStandIn relay and USB hardware
 * supplied by the shadows named in @Config. UsbStick exposes its disk as a byte array, so each
 * test can check the exact bytes written. Each test starts the relay, prepares a stick or a
 * mounted drive, and then calls show. The install tests also pair with the relay and save an
 * interrupted job through ProvisionRepository into the app settings, which the screen reads.
 */
package net.obralio.commander.ui.screens

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import net.obralio.commander.CommanderApp
import net.obralio.commander.net.ProvisionRepository
import net.obralio.commander.pairWith
import net.obralio.commander.showScreen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.relay.Installer
import stubs.relay.RelayStandIn
import stubs.relay.installer
import stubs.usbstick.DocumentsQuery
import stubs.usbstick.MountedDrive
import stubs.usbstick.StickConnection
import stubs.usbstick.StickUsbManager
import stubs.usbstick.UsbStick

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StickConnection::class, StickUsbManager::class, DocumentsQuery::class])
class UsbWriterScreenTest {
    /**
     * An Android compose rule, so tests can reach compose.activity and its Robolectric shadow to
     * answer the folder picker.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun show() = compose.showScreen { nav -> UsbWriterScreen(nav) }

    /** Rows above may still appear as the screen loads (drives, volumes), moving a button after the scroll. */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Uses substring matching. The install tests pass 40 seconds instead of the default.
     */
    private fun waitFor(text: String, ms: Long = 20_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches only an OK inside a dialog, so any other OK on the screen is not clicked.
     */
    private fun dialogOk() = compose.onNode(hasText("OK") and hasAnyAncestor(isDialog())).performClick()

    /** A 66 MiB stick full of 0x5A, plugged in. */
    private fun stick(granted: Boolean) = UsbStick(66 * 2048).apply { disk.fill(0x5A) }.plugIn(granted)

    /**
     * True when every byte in [from, to) is zero; an empty range gives true.
     */
    private fun ByteArray.zero(from: Int, to: Int) = (from until to).all { this[it] == 0.toByte() }

    @Test fun rawImageIsDownloadedResumablyThenWrittenAfterAQuickEraseAndReadBack() {
        val relay = RelayStandIn.start()
        val image = relay.fleet.installer.image("stable", null)!!
        val stick = stick(granted = true)
        // A partial download left over from an earlier try, with the wrong bytes: resuming it fails the hash check.
        File(ctx.filesDir, "iso").mkdirs()
        // Writes 1 MiB of zeros under the name of the partial download file.
        File(ctx.filesDir, "iso/freezeos-2.4.1-stable.iso.part").writeBytes(ByteArray(1 shl 20))
        show()
        click("Raw image")
        click("Check for updates")
        waitFor("Latest on STABLE: 2.4.1")
        click("Download")
        waitFor("SHA-256 mismatch")
        // The second Download succeeds, so the failed check doesn't leave the bad partial file to
        // be resumed again.
        click("Download")
        waitFor("FreezeOS 2.4.1 is on the phone.")
        compose.onNodeWithText("Stand-in USB stick").performScrollTo().performClick()
        waitFor("Capacity 66.0 MB")
        click("WRITE TO USB")
        waitFor("FreezeOS 2.4.1 is on the USB stick, verified.")
        assertArrayEquals(image, stick.disk.copyOf(image.size))
        // The last block is padded with zeros; the quick erase before the write zeroed the stick's last 8 MiB.
        assertTrue(stick.disk.zero(image.size, (image.size + 511) / 512 * 512))
        assertTrue(stick.disk.zero(stick.disk.size - (8 shl 20), stick.disk.size))
        // The byte 20 MiB in still holds the fill, so the erase did not clear the whole stick.
        assertEquals(0x5A.toByte(), stick.disk[20 shl 20])
    }

    @Test fun wipeZeroesBothEndsOrTheWholeStick() {
        RelayStandIn.start()
        val stick = stick(granted = true)
        show()
        click("Raw image")
        compose.onNodeWithText("Stand-in USB stick").performScrollTo().performClick()
        waitFor("Capacity 66.0 MB")
        click("Wipe / erase drive…")
        compose.onNodeWithText("Wipe drive?").assertExists()
        dialogOk()
        waitFor("The USB stick is wiped.")
        // The quick wipe zeroes the first and last 8 MiB. The bytes just past each zone, checked
        // below, still hold the fill.
        assertTrue(stick.disk.zero(0, 8 shl 20))
        assertTrue(stick.disk.zero(stick.disk.size - (8 shl 20), stick.disk.size))
        assertEquals(0x5A.toByte(), stick.disk[(8 shl 20) + 1])
        assertEquals(0x5A.toByte(), stick.disk[stick.disk.size - (8 shl 20) - 1])

        click("Wipe / erase drive…")
        // Choosing the full overwrite before OK makes the second wipe zero all 66 MiB.
        compose.onNodeWithText("Overwrite the whole drive (slow)").performClick()
        dialogOk()
        compose.waitUntil(20_000) { stick.disk.zero(0, stick.disk.size) }
    }

    @Test fun formatAskedForAnUnreadableStickLeavesAnMbrAndAFat32Volume() {
        RelayStandIn.start()
        // With granted = false the stick can't be read at first, but the format is asked for
        // anyway.
        val stick = stick(granted = false)
        show()
        // Copy mode: no drive mounted, but a stick is plugged in.
        click("Format as FAT32")
        compose.onNodeWithText("Format USB stick?").assertExists()
        dialogOk()
        waitFor("Formatted as FAT32.")
        val d = stick.disk
        // MBR checks: the boot signature 0x55, 0xAA sits at bytes 510 and 511, and the first
        // partition's type byte at 450 (its entry starts at 446, plus 4) is 0x0C, FAT32 with LBA.
        assertEquals(listOf(0x55, 0xAA, 0x0C), listOf(d[510], d[511], d[450]).map { it.toInt() and 0xFF })
        val boot = 1 shl 20
        // The FAT32 boot sector is at 1 MiB. The volume label sits at offset 71 (11 bytes),
        // followed by the first 5 bytes of the file-system type field at 82.
        assertEquals("FREEZEOS   FAT32", String(d, boot + 71, 11) + String(d, boot + 82, 5))
        // The boot sector's last two bytes, read little-endian, give 0xAA55.
        assertEquals(0xAA55, (d[boot + 510].toInt() and 0xFF) or ((d[boot + 511].toInt() and 0xFF) shl 8))
    }

    @Test fun diagnosticsShowTheMissingPermissionThenTheSticksAnswers() {
        RelayStandIn.start()
        // With grantOnRequest = false the permission request fails, and diagnostics reports that.
        // Turning it on lets the second run open the stick.
        val stick = stick(granted = false).apply { grantOnRequest = false }
        show()
        click("Raw image")
        click("Diagnostics")
        waitFor("USB permission denied.")

        stick.grantOnRequest = true
        click("Diagnostics")
        // 135168 blocks of 512 bytes is 66 × 2048, the stick built by stick(). Class 8/6/80 means
        // USB mass storage, SCSI transparent command set and bulk-only transport.
        waitFor("OK: blockSize=512 blocks=135168")
        compose.onNodeWithText("iface #0 class=8/6/80  <- BBB/SCSI", substring = true).assertExists()
        click("Copy")
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("Device: Stand-in USB stick"))
    }

    @Test fun copyModePutsEveryListedFileOnTheDriveAndASecondRunSkipsThem() {
        val relay = RelayStandIn.start()
        val files = relay.fleet.installer.files("stable", null)!!
        val drive = MountedDrive().mount()
        show()
        click("Check latest")
        waitFor("FreezeOS 2.4.1 — ${files.size} files")
        click(drive.label)
        // Robolectric records the folder picker instead of launching it. The test then answers
        // RESULT_OK with the mounted drive's tree URI.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(drive.treeUri))
        waitFor("access granted")
        click("COPY TO USB")
        waitFor("${files.size} files on the stick, verified.")
        files.forEach { (path, bytes) -> assertEquals(path, Installer.sha256(bytes), Installer.sha256(File(drive.dir, path).readBytes())) }
        // drive.writes lists each path written. Matching the sorted keys means every listed file
        // was written exactly once and nothing else was.
        assertEquals(files.keys.sorted(), drive.writes.sorted())

        click("OK")
        click("COPY TO USB")
        waitFor("${files.size} files on the stick, verified.")
        // The write count is unchanged after the second copy, so files already on the drive were
        // skipped.
        assertEquals(files.size, drive.writes.size)
    }

    /** An install the app started and didn't finish, saved as the screen saves it. */
    private fun interrupted(relay: RelayStandIn): ProvisionRepository.Job = runBlocking {
        val settings = CommanderApp.instance.settings
        ProvisionRepository(ctx, settings).createJob(relay.fleet.installer.password, 9, "stable", 64L shl 20).also {
            settings.setActiveProvision(Json.encodeToString(ProvisionRepository.Job.serializer(), it))
        }
    }

    private fun savedJob() = runBlocking { CommanderApp.instance.settings.snapshot().activeProvisionJson }

    @Test fun installModeChecksThePasswordThenWritesThePreparedImage() {
        val relay = RelayStandIn.start()
        pairWith(relay)
        val left = interrupted(relay)
        val stick = stick(granted = true)
        show()
        click("Discard")
        // Discard removes the saved job, and its Resume button goes away.
        compose.waitUntil(5_000) { savedJob() == null }
        compose.onNodeWithText("Resume ${left.hostname}").assertDoesNotExist()

        click("Installing onto a new computer")
        waitFor("ThinkPad T480")
        click("ThinkPad T480")
        compose.onNodeWithText("Network name (SSID)").performScrollTo().performTextInput("HomeNet")
        compose.onNodeWithText("WiFi password").performScrollTo().performTextInput("hunter22")
        compose.onNodeWithText("Password").performScrollTo().performTextInput("wrong")
        compose.onNodeWithText("Stand-in USB stick").performScrollTo().performClick()
        waitFor("Capacity 66.0 MB")
        click("INSTALL FREEZEOS TO USB")
        waitFor("That password doesn't match your fleet account.")
        // Only the leftover job exists, so the wrong password was refused before any new job was
        // made on the relay.
        assertEquals(listOf(left.jobId), relay.fleet.installer.jobs.keys.toList())

        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput(relay.fleet.installer.password)
        click("INSTALL FREEZEOS TO USB")
        waitFor("fz-t480-2 is on the USB stick.", 40_000)
        // The accepted install creates job 2. Its raw image must be on the stick byte for byte,
        // with the WiFi details typed above near its start, and the saved job is cleared
        // afterwards.
        val raw = relay.fleet.installer.jobs.getValue(2).raw
        assertArrayEquals(raw, stick.disk.copyOf(raw.size))
        assertTrue(String(raw, 0, 120).contains("os=freezeos channel=stable wifi=HomeNet/hunter22"))
        assertNull(savedJob())
    }

    @Test fun anInterruptedInstallIsResumedOntoTheStick() {
        val relay = RelayStandIn.start()
        pairWith(relay)
        val job = interrupted(relay)
        val stick = stick(granted = true)
        show()
        click("Installing onto a new computer")
        compose.onNodeWithText("Stand-in USB stick").performScrollTo().performClick()
        waitFor("Capacity 66.0 MB")
        // No password or form is filled in; resuming uses the job saved by interrupted().
        click("Resume ${job.hostname}")
        waitFor("${job.hostname} is on the USB stick.", 40_000)
        val raw = relay.fleet.installer.jobs.getValue(job.jobId).raw
        assertArrayEquals(raw, stick.disk.copyOf(raw.size))
        assertNull(savedJob())
    }
}
