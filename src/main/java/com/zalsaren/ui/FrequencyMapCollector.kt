package com.zalsaren.ui

import com.zalsaren.model.TunerState
import kotlinx.coroutines.flow.FlowCollector

// Maps each tuner state to its frequency
class FrequencyMapCollector(private val collector: FlowCollector<Long>) : FlowCollector<TunerState> {
    /**
     * Passes on only the frequency in hertz, dropping the rest of the state.
     */
    override suspend fun emit(value: TunerState) {
        collector.emit(value.frequencyHz)
    }
}
