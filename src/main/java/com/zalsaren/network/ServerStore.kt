/*
 * Keeps a most-recent-first history of connected servers, capped at ten, and a list of named
 * favorites, each stored as a JSON array string in private shared preferences. Every read parses
 * the stored string again and every write rebuilds the whole array, so no in-memory copy is kept.
 * Entries match by host and port, and adding one that already exists moves it to the front instead
 * of duplicating it.
 */
package com.zalsaren.network

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Armazena histórico (recentes) e favoritos de servidores.
 */
class ServerStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("zalsaren_servers", Context.MODE_PRIVATE)

    // ── Histórico ────────────────────────────────────────────────────────────

    fun recordConnected(host: String, port: Int) {
        if (host.isBlank()) return
        val all = history().toMutableList()
        all.removeAll { it.host == host && it.port == port }
        all.add(0, ServerEntry(host, port))
        // The list is trimmed from the tail, so the oldest entries go first: recording an eleventh
        // distinct server drops the last one.
        while (all.size > MAX_HISTORY) all.removeAt(all.size - 1)
        val arr = JSONArray()
        all.forEach { arr.put(JSONObject().put("host", it.host).put("port", it.port)) }
        prefs.edit().putString(KEY_HISTORY, arr.toString()).apply()
    }

    fun history(): List<ServerEntry> =
        readList(KEY_HISTORY).map { ServerEntry(it.getString("host"), it.getInt("port")) }

    // ── Favoritos ────────────────────────────────────────────────────────────

    fun favorites(): List<FavoriteEntry> =
        readList(KEY_FAVORITES).map {
            FavoriteEntry(it.optString("name", ""), it.getString("host"), it.getInt("port"))
        }

    fun addFavorite(name: String, host: String, port: Int) {
        if (host.isBlank()) return
        val all = favorites().toMutableList()
        all.removeAll { it.host == host && it.port == port }
        all.add(0, FavoriteEntry(name.ifBlank { "$host:$port" }, host, port))
        saveFavorites(all)
    }

    fun removeFavorite(host: String, port: Int) {
        saveFavorites(favorites().filterNot { it.host == host && it.port == port })
    }

    fun isFavorite(host: String, port: Int): Boolean =
        favorites().any { it.host == host && it.port == port }

    // ── Internos ─────────────────────────────────────────────────────────────

    private fun saveFavorites(list: List<FavoriteEntry>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("name", it.name).put("host", it.host).put("port", it.port))
        }
        prefs.edit().putString(KEY_FAVORITES, arr.toString()).apply()
    }

    private fun readList(key: String): List<JSONObject> {
        // A missing key and unparseable JSON both yield an empty list, so one corrupt element
        // makes the whole list read as empty.
        val raw = prefs.getString(key, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private companion object {
        const val KEY_HISTORY = "history"
        const val KEY_FAVORITES = "favorites"
        const val MAX_HISTORY = 10
    }
}
