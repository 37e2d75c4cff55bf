/*
 * Starts four child coroutines in the given scope: state rendering, log, map ticks and frequency.
 * `launch` does not wait, so they run side by side until their flows end or the scope is
 * cancelled.
 */
package com.zalsaren.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ObserveStateBlock(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch(block = RenderStateBlock(activity))
        scope.launch(block = LogBlock(activity))
        scope.launch(block = MapTickBlock(activity))
        scope.launch(block = FrequencyBlock(activity))
    }
}
