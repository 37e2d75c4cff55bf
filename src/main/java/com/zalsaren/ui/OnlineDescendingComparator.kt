/*
 * Orders entries so that online ones come before offline ones.
 */
package com.zalsaren.ui

import com.zalsaren.network.AirspyDirectory

import java.util.Comparator

class OnlineDescendingComparator : Comparator<AirspyDirectory.Entry> {
    override fun compare(a: AirspyDirectory.Entry, b: AirspyDirectory.Entry): Int =
        compareValues(b.online, a.online)
}
