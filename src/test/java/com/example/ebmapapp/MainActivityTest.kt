/*
 * Drives MainActivity under Robolectric through the circuit list, the map screen, location
 * permission, recording and exit, and checks what reached the FakeMap handed out by
 * stubs.ShadowMapsRenderer. Every click and every simulated fix waits for the UI to go idle before
 * anything is asserted, since the stub posts map setup to the main looper. Fixes go through
 * Robolectric's LocationManager shadow, which the fused-client stub listens to. Most tests grant
 * fine location first through openGranted; only the denial test starts without it.
 */
package com.example.ebmapapp

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stubs.ShadowMapsRenderer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * These rely on registry order: index 0 is Lakeside and index 1 is Forest.
     */
    private val lakeside = MapRegistry.maps[0]
    private val forest = MapRegistry.maps[1]

    private fun click(text: String) {
        composeRule.onNodeWithText(text).performClick()
        composeRule.waitForIdle()
    }

    /**
     * Throws if no map view has been created yet in this application, so call it only after a
     * circuit's map screen has been shown.
     */
    private fun map() = ShadowMapsRenderer.map!!

    /**
     * The grant comes before the click, so the permission is already held when the map screen
     * appears.
     */
    private fun openGranted(circuit: MapSheet) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(circuit.name)
    }

    private fun fix(latitude: Double, longitude: Double) {
        // Moving the clock forward first gives each fix a later elapsedRealtimeNanos than the one
        // before it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        shadowOf(composeRule.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                this.longitude = longitude
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        composeRule.waitForIdle()
    }

    /**
     * containsAll ignores order and extra items, so the overlay list may also hold other
     * arguments, such as the flattened later calls after a switch.
     */
    private fun assertShows(circuit: MapSheet, overlay: List<Any?>) {
        assertEquals(circuit.center, map().camera.target)
        assertEquals(circuit.initialZoom, map().camera.zoom)
        // calls keeps only the latest arguments per method name, so this checks the most recent
        // bounds that were set.
        assertEquals(listOf(circuit.lockdownBounds), map().calls["setLatLngBoundsForCameraTarget"])
        assertTrue(overlay.containsAll(listOf(circuit.center, circuit.widthMeters, circuit.heightMeters, circuit.bearing)))
    }

    @Test
    fun startShowsEveryCircuit() {
        composeRule.onNodeWithText("Select a Circuit").assertIsDisplayed()
        MapRegistry.maps.forEach { composeRule.onNodeWithText(it.name).assertIsDisplayed() }
    }

    @Test
    fun openingACircuitLaysItsSheetOnAnEmptyMap() {
        openGranted(lakeside)
        // single() fails unless opening adds exactly one ground overlay.
        val options = map().overlays.single().first
        assertShows(lakeside, listOf(options.location, options.width, options.height, options.bearing))
        // 0 is GoogleMap.MAP_TYPE_NONE, which shows no base tiles under the sheet.
        assertEquals(listOf(0), map().calls["setMapType"])
        assertEquals(listOf(12f), map().calls["setMinZoomPreference"])
        assertEquals(listOf(18f), map().calls["setMaxZoomPreference"])
    }

    @Test
    fun aSheetThatCannotBeOpenedIsReported() {
        // setContent must run on the main thread. It replaces the list with a MapScreen for an
        // asset name that does not exist.
        composeRule.activity.runOnUiThread {
            composeRule.activity.setContent { MapScreen(lakeside.copy(fileName = "missing.png"), onBack = {}) }
        }
        composeRule.onNodeWithText("Map file not found: missing.png").assertIsDisplayed()
    }

    @Test
    fun switchingCircuitMovesOverlayAndCamera() {
        openGranted(lakeside)
        click("Maps ⌄")
        click(forest.name)
        // The overlay count stays at one, so the new sheet must arrive through later calls on the
        // existing overlay, and its values must appear among their arguments.
        assertShows(forest, map().overlays.single().second.flatten())
    }

    @Test
    fun backAndSystemBackReturnToTheList() {
        openGranted(lakeside)
        click("← Back")
        composeRule.onNodeWithText("Select a Circuit").assertIsDisplayed()
        click(forest.name)
        // Checks the system back path, not only the on-screen button.
        Espresso.pressBack()
        composeRule.onNodeWithText("Select a Circuit").assertIsDisplayed()
    }

    /**
     * Nothing is granted here, so opening the circuit triggers a request. After the denial, each
     * button must issue a new request, and recording must not start.
     */
    @Test
    fun deniedLocationIsAskedForAgainAndNothingRecords() {
        click(lakeside.name)
        val activity = shadowOf(composeRule.activity)
        var asked = activity.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        composeRule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        listOf("Start Recording", "Follow Me").forEach {
            click(it)
            assertNotSame(asked, activity.lastRequestedPermission)
            asked = activity.lastRequestedPermission
        }
        composeRule.onNodeWithText("Start Recording").assertIsDisplayed()
    }

    @Test
    fun recordingAddsUpTheTrack() {
        openGranted(lakeside)
        click("Start Recording")
        fix(47.00, 8.00)
        fix(47.01, 8.00)
        fix(47.01, 8.01)
        // 0.01° north: 6371 km * 0.01 * π / 180 = 1111.95 m; then 0.01° east at 47.01°:
        // 2 * 6371 km * asin(cos 47.01° * sin(0.005°)) = 758.22 m; 1870.17 m in all.
        composeRule.onNodeWithText("1.87 km").assertIsDisplayed()
        // 0xFFFF0000 is opaque red in ARGB. It is a Long literal because it exceeds Int.MAX_VALUE,
        // hence the toInt.
        assertEquals(0xFFFF0000.toInt(), map().polylines.single().color)
        click("Stop Recording")
        // A fix after stopping must leave the total unchanged.
        fix(47.02, 8.01)
        composeRule.onNodeWithText("1.87 km").assertIsDisplayed()
        composeRule.onNodeWithText("Start Recording").assertIsDisplayed()
    }

    @Test
    fun followMeMovesTheCameraToTheFix() {
        openGranted(lakeside)
        fix(47.37, 8.55)
        click("Follow Me")
        assertEquals(LatLng(47.37, 8.55), map().camera.target)
    }

    @Test
    fun exitSavesTheTrackAndFinishes() {
        openGranted(lakeside)
        click("Start Recording")
        fix(47.00, 8.00)
        fix(47.01, 8.00)
        click("Exit App")
        val track = composeRule.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.listFiles()!!.single()
        assertTrue(track.name.matches(Regex("trace_\\d{8}_\\d{6}\\.gpx")))
        // 47\.01? matches both "47.0" and "47.01", so a count of 2 means each recorded fix was
        // written once with lon 8.0.
        assertEquals(2, Regex("<trkpt lat=\"47\\.01?\" lon=\"8\\.0\" />").findAll(track.readText()).count())
        assertEquals("Path saved to Documents folder", ShadowToast.getTextOfLatestToast())
        assertTrue(composeRule.activity.isFinishing)
    }

    @Test
    fun exitWithoutPointsWritesNothing() {
        openGranted(lakeside)
        click("Exit App")
        // With no recorded points, no file may be created.
        assertEquals(0, composeRule.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.listFiles()!!.size)
        assertTrue(composeRule.activity.isFinishing)
    }
}
