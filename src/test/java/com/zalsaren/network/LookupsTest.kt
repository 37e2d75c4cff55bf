/*
 * Checks four lookups against a local HttpStub that is started on a free port before each test and
 * closed after it: the directory list, IP geolocation, the country table read from the app's
 * assets, and the update feed. Each network test closes the stub part-way through to show how its
 * lookup behaves once the server is gone. After that point the directory fetch throws, while the
 * geolocation and update checks return null.
 */
package com.zalsaren.network

import com.zalsaren.map.CountryLookup
import com.zalsaren.map.GeoIp
import com.zalsaren.map.GeoResult
import com.zalsaren.stubs.HttpStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Directory, IP location and update feed against the HTTP stand-in; the country table from the assets. */
@RunWith(RobolectricTestRunner::class)
class LookupsTest {
    /**
     * Port 0 lets the stub pick a free port, which start() returns.
     */
    private val stub = HttpStub(0)
    private var base = ""

    /**
     * base is rebuilt from the port the stub bound for this test.
     */
    @Before fun start() { base = "http://127.0.0.1:${stub.start()}" }
    @After fun stop() = stub.close()

    @Test fun directoryListIsParsedAndAnUnreachableOneThrows() {
        AirspyDirectory.url = "$base/directory/status.json"
        val list = AirspyDirectory.fetch()
        // Owners that differ only in letter case stay separate entries.
        assertEquals(listOf("DL2ZR", "dl2zr"), list.take(2).map { it.owner })
        assertEquals(listOf(true, false, true, true), list.map { it.online })
        assertEquals(listOf(true, true, true, false), list.map { it.coversFm })
        assertEquals(listOf(false, false, true, false), list.map { it.busy })
        val de = list[0]
        assertEquals(listOf("localhost", 5555, 52.52, 13.405), listOf(de.host, de.port, de.lat, de.lon))
        assertEquals("dl2zr · Airspy Mini · 0/3 · sdr2.example.de:5556", list[1].label)
        stub.close()
        // With the stub closed, the fetch fails with an exception rather than returning an empty
        // list.
        assertThrows(Exception::class.java) { AirspyDirectory.fetch() }
    }

    @Test fun geoIpGivesThePlaceOnlyForAKnownHost() = runBlocking {
        GeoIp.baseUrl = base
        assertEquals(GeoResult(52.52, 13.405, "Berlin, Berlin, Germany"), GeoIp.lookup("localhost"))
        // A host the stub does not know gives null, and so does an unreachable server, with no
        // exception.
        assertNull(GeoIp.lookup("unknown.example"))
        stub.close()
        assertNull(GeoIp.lookup("localhost"))
    }

    @Test fun countryLookupGivesFlagAndCountry() {
        CountryLookup.ensureLoaded(RuntimeEnvironment.getApplication())
        assertEquals("🇩🇪 Germany", CountryLookup.flagAndCountry(52.52, 13.405))
        // The coordinates 0,0 match no country and give an empty string, not an error.
        assertEquals("", CountryLookup.flagAndCountry(0.0, 0.0))
    }

    @Test fun updateOnlyForAHigherVersionCode() = runBlocking {
        UpdateChecker.feedUrl = null
        assertNull(UpdateChecker.check(1))
        UpdateChecker.feedUrl = "$base/update.json"
        assertEquals("1.1", UpdateChecker.check(1)?.versionName)
        // The feed's entry is newer than version code 1 but not newer than 2, so its version code
        // is 2; an equal code offers no update.
        assertNull(UpdateChecker.check(2))
        stub.close()
        assertNull(UpdateChecker.check(1))
    }
}
