/*
 * Adapts directory list rows so that each row takes its text color from whether its entry is
 * online. Row position is turned into an entry through the shared holder of indices into `sorted`,
 * which is read anew on every call.
 */
package com.zalsaren.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.zalsaren.network.AirspyDirectory

import kotlin.jvm.internal.Ref

class DirectoryAdapter internal constructor(
    activity: MainActivity,
    private val sorted: List<AirspyDirectory.Entry>,
    private val shown: Ref.ObjectRef<List<Int>>
) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent) as TextView
        v.textSize = 13f
        // Position must lie within the current index list, and each stored index within `sorted`,
        // or this throws.
        val online = sorted[shown.element[position]].online
        v.setTextColor(if (online) Color.parseColor("#E6EDF3")
                       else Color.parseColor("#6E7681"))
        return v
    }
}
