package com.zalsaren.map

/** A point on the map, in decimal degrees. */
data class LatLon(val lat: Double, val lon: Double)
