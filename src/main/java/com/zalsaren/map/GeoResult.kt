package com.zalsaren.map

/** One geolocation estimate (lat/lon) plus a human-readable place label. */
data class GeoResult(val lat: Double, val lon: Double, val label: String)
