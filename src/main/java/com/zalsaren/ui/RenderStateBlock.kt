/*
 * Collects the tuner state flow and hands every emitted state to `RenderStateCollector` until
 * collection ends.
 */
package com.zalsaren.ui

import kotlinx.coroutines.CoroutineScope

internal class RenderStateBlock(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.vm.state.collect(RenderStateCollector(activity))
    }
}
