/*
 * Turns tuner states into frequencies and redraws on each new one. `distinctUntilChanged` drops
 * repeats, so 100, 100, 101 gives only two redraws.
 */
package com.zalsaren.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

// Repaint the map whenever the frequency changes
internal class FrequencyBlock(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        FrequencyFlow(activity.vm.state)
            .distinctUntilChanged()
            .collect(FrequencyCollector(activity))
    }
}
