/*
 * Collects the map tick flow, redrawing the map through `MapTickCollector` for every tick.
 */
package com.zalsaren.ui

import kotlinx.coroutines.CoroutineScope

internal class MapTickBlock(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.vm.mapTick.collect(MapTickCollector(activity))
    }
}
