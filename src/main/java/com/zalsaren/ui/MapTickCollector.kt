/*
 * Redraws the map on every tick, ignoring the tick's value.
 */
package com.zalsaren.ui

import kotlinx.coroutines.flow.FlowCollector

internal class MapTickCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.redrawMap()
    }
}
