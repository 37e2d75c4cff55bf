/*
 * Stores the SDR position and per-frequency station markers in a private SharedPreferences file.
 * The SDR position is two floats plus a manual flag: setSdr sets the flag, after which setSdrAuto
 * leaves the position alone. All station markers share one JSON string under "stations", so each
 * write parses, edits and rewrites the whole object. The companion computes great-circle distances
 * between points.
 */
package com.zalsaren.map

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Persistent storage for the SDR location + per-station frequency markers (SharedPreferences).
 */
class LocationStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("zalsaren_geo", Context.MODE_PRIVATE)

    fun getSdr(): LatLon? {
        // Only the latitude key decides whether a position exists; values are stored as floats and
        // widened back to double, so some precision is lost.
        if (!prefs.contains("sdr_lat")) return null
        return LatLon(prefs.getFloat("sdr_lat", 0f).toDouble(), prefs.getFloat("sdr_lon", 0f).toDouble())
    }

    fun setSdr(lat: Double, lon: Double) {
        prefs.edit().putFloat("sdr_lat", lat.toFloat()).putFloat("sdr_lon", lon.toFloat()).putBoolean("sdr_manual", true).apply()
    }

    /** Automatic update; never overrides a location the user set by hand. */
    fun setSdrAuto(lat: Double, lon: Double) {
        if (prefs.getBoolean("sdr_manual", false)) return
        prefs.edit().putFloat("sdr_lat", lat.toFloat()).putFloat("sdr_lon", lon.toFloat()).apply()
    }

    fun isSdrManual(): Boolean = prefs.getBoolean("sdr_manual", false)

    /** Stations are keyed by 100 kHz steps. */
    private fun key(freqHz: Long) = (freqHz / 100_000L).toString()

    fun getStation(freqHz: Long): StationMark? {
        val raw = prefs.getString("stations", null) ?: return null
        val o = JSONObject(raw)
        // Integer division buckets frequencies: 98,750,000 Hz and 98,790,000 Hz both map to "987"
        // and share one marker.
        val k = key(freqHz)
        if (!o.has(k)) return null
        val e = o.getJSONObject(k)
        return StationMark(e.getDouble("lat"), e.getDouble("lon"), e.optString("name", ""))
    }

    fun setStation(freqHz: Long, lat: Double, lon: Double, name: String) {
        val raw = prefs.getString("stations", null)
        val o = if (raw != null) JSONObject(raw) else JSONObject()
        // put replaces any marker already stored for the same 100 kHz step.
        o.put(key(freqHz), JSONObject().apply { put("lat", lat); put("lon", lon); put("name", name) })
        prefs.edit().putString("stations", o.toString()).apply()
    }

    fun removeStation(freqHz: Long): Boolean {
        val raw = prefs.getString("stations", null) ?: return false
        val o = JSONObject(raw)
        val k = key(freqHz)
        // Returns false without writing when nothing is stored for this step.
        if (!o.has(k)) return false
        o.remove(k)
        prefs.edit().putString("stations", o.toString()).apply()
        return true
    }

    companion object {
        /** Great-circle distance in kilometres (haversine). */
        fun distanceKm(a: LatLon, b: LatLon): Double {
            val r = 6371.0
            val dLat = Math.toRadians(b.lat - a.lat)
            val dLon = Math.toRadians(b.lon - a.lon)
            val s = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
            // For example, two points one degree of latitude apart on the same meridian come out
            // at about 111.2 km.
            return 2 * r * atan2(sqrt(s), sqrt(1 - s))
        }
    }
}
