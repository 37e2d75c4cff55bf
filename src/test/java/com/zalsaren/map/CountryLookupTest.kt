package com.zalsaren.map

import org.junit.Assert.assertEquals
import org.junit.Test

/** Plain JVM (no Robolectric sandbox shares this class loader): the table is never loaded here. */
class CountryLookupTest {
    /**
     * Only the unloaded path runs here: without the table the lookup returns empty.
     */
    @Test fun emptyBeforeLoading() = assertEquals("", CountryLookup.flagAndCountry(52.52, 13.405))
}
