/*
 * Orders directory entries by a previous comparator first, then breaks ties by owner name ignoring
 * case.
 */
package com.zalsaren.ui

import com.zalsaren.network.AirspyDirectory

/** Directory comparator chaining — falls back to Owner (case-insensitive). */
internal class OwnerThenByComparator(
    private val prev: Comparator<AirspyDirectory.Entry>
) : Comparator<AirspyDirectory.Entry> {
    override fun compare(a: AirspyDirectory.Entry, b: AirspyDirectory.Entry): Int {
        prev.compare(a, b).let { if (it != 0) return it }
        // Both owners are lowercased, so "Bob" and "bob" compare equal and return 0.
        return compareValues(a.owner.lowercase(), b.owner.lowercase())
    }
}
