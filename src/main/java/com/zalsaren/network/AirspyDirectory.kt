package com.zalsaren.network

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Diretório público de SpyServers da Airspy: {"servers": [...]} em JSON.
 * [fetch] bloqueia e lança exceção em qualquer falha.
 */
object AirspyDirectory {
    /** Endereço da lista; testes e o launcher apontam para o stand-in local. */
    @Volatile var url = "https://airspy.com/directory/status.json"

    /**
     * One directory server; optional fields that are missing default to empty, zero or false.
     */
    data class Entry(
        val owner: String,
        val description: String,
        val deviceType: String,
        val antenna: String,
        val host: String,
        val port: Int,
        val clients: Int,
        val maxClients: Int,
        val minHz: Long,
        val maxHz: Long,
        val lat: Double,
        val lon: Double,
        val online: Boolean,
        val fullControl: Boolean,
    ) {
        /** A faixa do SDR cobre a banda FM inteira (88–108 MHz). */
        val coversFm: Boolean get() = minHz <= 88_000_000L && maxHz >= 108_000_000L

        /** Nenhuma vaga livre de cliente. */
        val busy: Boolean get() = clients >= maxClients

        /** Linha da lista: dono · descrição (ou aparelho) · clientes/máx · host:porta. */
        val label: String
            get() = "$owner · ${description.ifBlank { deviceType }} · $clients/$maxClients · $host:$port"
    }

    /**
     * Blocking GET with 8 s connect and read timeouts; an HTTP error status or bad JSON throws.
     */
    fun fetch(): List<Entry> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
        }
        val json = try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Disconnects even when reading fails.
            conn.disconnect()
        }
        // A missing servers array, or a missing streamingHost or streamingPort in any entry, fails
        // the whole fetch.
        val servers = JSONObject(json).getJSONArray("servers")
        return (0 until servers.length()).map { i ->
            val o = servers.getJSONObject(i)
            // Servidores sem posição ficam em (0,0), que o CountryLookup trata como "sem posição".
            val loc = o.optJSONObject("antennaLocation")
            // The longitude key in the JSON is "long". With maxClients 0, busy is always true.
            Entry(
                owner = o.optString("ownerName", ""),
                description = o.optString("generalDescription", ""),
                deviceType = o.optString("deviceType", ""),
                antenna = o.optString("antennaType", ""),
                host = o.getString("streamingHost"),
                port = o.getInt("streamingPort"),
                clients = o.optInt("currentClientCount", 0),
                maxClients = o.optInt("maxClients", 0),
                minHz = o.optLong("minimumFrequency", 0L),
                maxHz = o.optLong("maximumFrequency", 0L),
                lat = loc?.optDouble("lat", 0.0) ?: 0.0,
                lon = loc?.optDouble("long", 0.0) ?: 0.0,
                online = o.optBoolean("online", false),
                fullControl = o.optBoolean("fullControlAllowed", false),
            )
        }
    }
}
