/*
 * Plain value records describing a recently used server and a named favorite server.
 */
package com.zalsaren.network

// ── Histórico e favoritos persistidos ────────────────────────────────────────

data class ServerEntry(val host: String, val port: Int)

data class FavoriteEntry(val name: String, val host: String, val port: Int)
