/*
 * Collects the log flow, showing each emitted list through `LogCollector` until collection ends.
 */
package com.zalsaren.ui

import kotlinx.coroutines.CoroutineScope

internal class LogBlock(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.vm.log.collect(LogCollector(activity))
    }
}
