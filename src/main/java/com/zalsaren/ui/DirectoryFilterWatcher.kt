/*
 * Re-filters the directory list after every edit by passing the new text to
 * `MainActivity.applyFilter`, together with the shared index holder and the adapter. Only
 * `afterTextChanged` acts; the two other callbacks are empty.
 */
package com.zalsaren.ui

import android.text.Editable
import android.text.TextWatcher

import com.zalsaren.network.AirspyDirectory

import kotlin.jvm.internal.Ref

class DirectoryFilterWatcher internal constructor(
    private val shown: Ref.ObjectRef<List<Int>>,
    private val sorted: List<AirspyDirectory.Entry>,
    private val adapter: DirectoryAdapter,
    private val countries: List<String>,
    private val labels: List<String>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // A null `Editable` becomes an empty query.
        val q = s?.toString() ?: ""
        MainActivity.applyFilter(shown, sorted, adapter, countries, labels, q)
    }
}
