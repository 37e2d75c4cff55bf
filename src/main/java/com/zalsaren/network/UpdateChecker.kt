package com.zalsaren.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Verifica se há versão nova publicada. O feed é um objeto JSON
 * {"versionCode": 2, "versionName": "1.1", "url": "...", "notes": "..."}.
 * Sem feed configurado não verifica nada.
 */
object UpdateChecker {
    @Volatile var feedUrl: String? = null

    data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String, val notes: String)

    /** A versão publicada, se for maior que [currentVersionCode]; null também em qualquer falha. */
    suspend fun check(currentVersionCode: Int): UpdateInfo? = withContext(Dispatchers.IO) {
        /**
         * With no feed configured it returns null without touching the network.
         */
        val feed = feedUrl ?: return@withContext null
        /**
         * Any failure, whether network, HTTP status or a missing required key, becomes null. Only
         * a strictly greater versionCode is returned.
         */
        runCatching {
            val conn = (URL(feed).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
            }
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val o = JSONObject(json)
            UpdateInfo(o.getInt("versionCode"), o.getString("versionName"), o.getString("url"), o.optString("notes", ""))
        }.getOrNull()?.takeIf { it.versionCode > currentVersionCode }
    }
}
