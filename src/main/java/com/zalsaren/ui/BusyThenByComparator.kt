package com.zalsaren.ui

import com.zalsaren.network.AirspyDirectory

/** Directory comparator chaining — falls back to Busy (not busy first). */
internal class BusyThenByComparator(
    private val prev: Comparator<AirspyDirectory.Entry>
) : Comparator<AirspyDirectory.Entry> {
    override fun compare(a: AirspyDirectory.Entry, b: AirspyDirectory.Entry): Int {
        prev.compare(a, b).let { if (it != 0) return it }
        // compareValues orders false before true, so entries that are not busy come first when the
        // previous comparator ties.
        return compareValues(a.busy, b.busy)
    }
}
