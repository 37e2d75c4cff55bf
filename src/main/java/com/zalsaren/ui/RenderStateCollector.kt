/*
 * Passes each emitted tuner state straight to `activity.render`, one call per emission, in arrival
 * order.
 */
package com.zalsaren.ui

import com.zalsaren.model.TunerState
import kotlinx.coroutines.flow.FlowCollector

internal class RenderStateCollector(private val activity: MainActivity) : FlowCollector<TunerState> {
    override suspend fun emit(value: TunerState) {
        activity.render(value)
    }
}
