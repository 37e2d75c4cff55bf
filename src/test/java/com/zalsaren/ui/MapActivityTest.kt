/*
 * Robolectric tests of how MapActivity marks places: each test opens the activity from an intent,
 * presses a mark button, then taps the map through its events overlay. Each test then checks the
 * toast, what LocationStore holds and, in the first test, the distance text. The first test marks
 * the SDR before the station; the second opens with no frequency and expects the station tap to be
 * refused.
 */
package com.zalsaren.ui

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import com.zalsaren.map.LocationStore
import com.zalsaren.R
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapActivityTest {

    private fun open(freqHz: Long?): MapActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MapActivity::class.java)
        // A null frequency leaves both extras off, so the activity starts with nothing tuned;
        // otherwise the frequency and its label always go in together.
        if (freqHz != null) intent.putExtra(MapActivity.EXTRA_FREQ_HZ, freqHz).putExtra(MapActivity.EXTRA_FREQ_LABEL, "100.9 MHz")
        return Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
    }

    /** A tap handed to the map's own events overlay, at a pixel of the laid-out map. */
    private fun tap(activity: MapActivity, x: Float, y: Float) {
        val map = activity.findViewById<MapView>(R.id.map)
        // The map gets a 400×400 size here, which puts the tapped pixels inside it.
        map.layout(0, 0, 400, 400)
        val now = SystemClock.uptimeMillis()
        // The event goes straight to the overlay instead of through touch dispatch, so no gesture
        // detection runs. Down time and event time are the same instant.
        val e = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0)
        (map.overlays[0] as MapEventsOverlay).onSingleTapConfirmed(e, map)
    }

    @Test
    fun marksSdrAndStationThenShowsDistance() {
        val activity = open(100_900_000L)
        // A second LocationStore built on the activity is how the test reads back what the taps
        // stored.
        val store = LocationStore(activity)
        activity.findViewById<TextView>(R.id.btnSetSdr).performClick()
        tap(activity, 100f, 100f)
        assertEquals("Local do SDR salvo", ShadowToast.getTextOfLatestToast())
        assertNotNull(store.getSdr())
        activity.findViewById<TextView>(R.id.btnSetStation).performClick()
        tap(activity, 300f, 300f)
        assertEquals("100.9 MHz", store.getStation(100_900_000L)?.name)
        // Either decimal separator is accepted, so a locale that writes a comma still passes.
        // Exactly one decimal digit is required.
        assertTrue(activity.findViewById<TextView>(R.id.mapDistance).text.matches(Regex("Distância: \\d+[.,]\\d km")))
    }

    @Test
    fun stationTapWithoutFrequencyStoresNothing() {
        val activity = open(null)
        activity.findViewById<TextView>(R.id.btnSetStation).performClick()
        tap(activity, 100f, 100f)
        assertEquals("Sintonize uma estação primeiro", ShadowToast.getTextOfLatestToast())
        // Only key 0 is checked, because this test gave no frequency.
        assertNull(LocationStore(activity).getStation(0L))
    }
}
