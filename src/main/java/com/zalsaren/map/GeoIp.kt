package com.zalsaren.map

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Approximate location of a host from its IP (ip-api.com over HTTP). Returns null on any failure.
 */
object GeoIp {
    /** Service base; tests and the host launcher point it at the local stand-in. */
    @Volatile var baseUrl = "http://ip-api.com"

    suspend fun lookup(host: String): GeoResult? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL("$baseUrl/json/$host?fields=status,country,regionName,city,lat,lon").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
            }
            // The connection is released whether the read succeeds or throws; runCatching turns a
            // failure into null.
            val json = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val o = JSONObject(json)
            // Any non-success status yields null, same as a network or parse failure.
            if (o.optString("status") != "success") return@runCatching null
            // Blank parts are dropped, so "Berlin", "", "Germany" becomes "Berlin, Germany".
            val label = listOf(o.optString("city", ""), o.optString("regionName", ""), o.optString("country", ""))
                .filter { it.isNotBlank() }.joinToString(", ")
            GeoResult(o.getDouble("lat"), o.getDouble("lon"), label)
        }.getOrNull()
    }
}
