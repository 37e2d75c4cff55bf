/*
 * Checks ServerStore's recent-server history and its favourites. Results are read back through a
 * fresh ServerStore on the same application, so only what was persisted is compared.
 */
package com.zalsaren.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerStoreTest {
    @Test
    fun historyAndFavouritesRules() {
        val app = RuntimeEnvironment.getApplication()
        val store = ServerStore(app)
        (1..12).forEach { store.recordConnected("host$it", 5555) }
        // Reconnecting to host5 moves it to the front. After twelve hosts the list held host12
        // down to host3, and host1 and host2 had already fallen off the ten-entry limit.
        store.recordConnected("host5", 5555)
        store.recordConnected(" ", 5555)
        // newest first, deduplicated, at most 10, blank host ignored; kept across instances
        assertEquals(listOf(5, 12, 11, 10, 9, 8, 7, 6, 4, 3).map { ServerEntry("host$it", 5555) }, ServerStore(app).history())

        store.addFavorite("", "a", 1)
        store.addFavorite("", "b", 2)
        store.addFavorite("Radio A", "a", 1)
        store.addFavorite("x", "", 3)
        // A blank name falls back to "host:port". A second add for a:1 renames that entry in
        // place, and a blank host is not stored.
        assertEquals(listOf(FavoriteEntry("Radio A", "a", 1), FavoriteEntry("b:2", "b", 2)), ServerStore(app).favorites())
        store.removeFavorite("a", 1)
        assertFalse(store.isFavorite("a", 1))
        assertTrue(store.isFavorite("b", 2))
    }
}
