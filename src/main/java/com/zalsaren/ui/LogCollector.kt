/*
 * Replaces the whole `textLog` text with the lines joined by newlines; an empty list clears it.
 */
package com.zalsaren.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LogCollector(private val activity: MainActivity) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        activity.b.textLog.text = value.joinToString("\n")
    }
}
