package com.zalsaren.ui

/**
 * Row in the server dropdown. Headers ([isHeader] = true) are not
 * selectable and serve as section dividers.
 */
internal data class ServerRow(
    val label: String,
    val host: String,
    val port: Int,
    val isFavorite: Boolean,
    val isHeader: Boolean = false,
)
