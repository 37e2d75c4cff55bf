/*
 * Exposes tuner states as their `frequencyHz` values. Each `collect` starts a new collection of
 * the upstream flow.
 */
package com.zalsaren.ui

import com.zalsaren.model.TunerState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FrequencyFlow(private val upstream: Flow<TunerState>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(FrequencyMapCollector(collector))
    }
}
