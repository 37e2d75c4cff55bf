package com.zalsaren.ui

import com.zalsaren.network.AirspyDirectory

/** Directory comparator chaining — FM coverage descending (entries covering FM first). */
internal class CoversFmThenByDescendingComparator(
    private val prev: Comparator<AirspyDirectory.Entry>
) : Comparator<AirspyDirectory.Entry> {
    override fun compare(a: AirspyDirectory.Entry, b: AirspyDirectory.Entry): Int {
        // A nonzero result from the earlier comparator wins; FM coverage only breaks its ties,
        // with swapped arguments giving descending order.
        prev.compare(a, b).let { if (it != 0) return it }
        // Descending — entries covering FM first.
        return compareValues(b.coversFm, a.coversFm)
    }
}
