package com.zalsaren.map

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CountryLookupTest {
    @Test fun flagAndCountryFromTheBundledTable() {
        CountryLookup.ensureLoaded(RuntimeEnvironment.getApplication())
        assertEquals("🇩🇪 Germany", CountryLookup.flagAndCountry(52.52, 13.405))
        assertEquals("", CountryLookup.flagAndCountry(0.0, 0.0))
    }
}
