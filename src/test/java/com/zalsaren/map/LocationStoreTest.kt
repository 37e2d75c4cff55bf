/*
 * Robolectric tests of LocationStore on the test application context. They check that an automatic
 * SDR position never overrides a hand-set one, that stations share one slot per 100 kHz step, and
 * that distances follow a great circle.
 */
package com.zalsaren.map

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationStoreTest {
    private val store = LocationStore(RuntimeEnvironment.getApplication())

    @Test
    fun automaticLocationNeverReplacesAHandSetOne() {
        store.setSdrAuto(52.5, 13.4)
        assertEquals(52.5, store.getSdr()!!.lat, 1e-4)
        assertFalse(store.isSdrManual())
        store.setSdr(-23.5, -46.6)
        store.setSdrAuto(52.5, 13.4)
        assertEquals(LatLon(-23.5, -46.6).lat, store.getSdr()!!.lat, 1e-4)
        assertTrue(store.isSdrManual())
    }

    @Test
    fun stationsAreKeyedBy100kHzStepsAndRemovable() {
        store.setStation(100_900_000L, 1.0, 2.0, "A")
        store.setStation(100_950_000L, 3.0, 4.0, "B")
        assertEquals("B", store.getStation(100_900_000L)?.name)
        assertNull(store.getStation(101_000_000L))
        // Slots truncate to 100 kHz: 100_999_999 shares the slot of 100.9 and 100.95 MHz, which is
        // why "B" replaced "A". The first remove succeeds and the second finds nothing.
        assertTrue(store.removeStation(100_999_999L))
        assertFalse(store.removeStation(100_900_000L))
        assertNull(store.getStation(100_900_000L))
    }

    @Test
    fun distanceIsGreatCircle() {
        assertEquals(111.2, LocationStore.distanceKm(LatLon(0.0, 0.0), LatLon(1.0, 0.0)), 0.1)
        assertEquals(0.0, LocationStore.distanceKm(LatLon(10.0, 20.0), LatLon(10.0, 20.0)), 1e-9)
    }
}
