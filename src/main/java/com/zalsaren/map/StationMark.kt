package com.zalsaren.map

/** A stored marker for a station frequency. */
data class StationMark(val lat: Double, val lon: Double, val name: String)
