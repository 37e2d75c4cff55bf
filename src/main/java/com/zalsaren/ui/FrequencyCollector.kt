/*
 * Redraws the map on every emitted frequency, ignoring the value itself.
 */
package com.zalsaren.ui

import kotlinx.coroutines.flow.FlowCollector

internal class FrequencyCollector(private val activity: MainActivity) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        activity.redrawMap()
    }
}
