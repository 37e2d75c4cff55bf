/*
 * Selects the FM channel spacing and offset used by FmChannelGrid.
 */
package com.zalsaren.model

enum class FmRegion { AMERICAS, EUROPE }
