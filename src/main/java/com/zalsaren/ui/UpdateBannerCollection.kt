/*
 * Keeps the update banner in step with the view model's update flow: null hides the banner and
 * clears pendingUpdateUrl, while a value stores its URL, fills in the title and notes, and hides
 * the notes when they are blank.
 */
package com.zalsaren.ui

import android.view.View

internal suspend fun MainActivity.collectUpdateBanner() {
    vm.updateAvailable.collect { upd ->
        if (upd == null) {
            b.updateBanner.visibility = View.GONE
            pendingUpdateUrl = null
        } else {
            pendingUpdateUrl = upd.url
            b.updateTitle.text = "Versão ${upd.versionName} disponível"
            b.updateNotes.text = upd.notes
            b.updateNotes.visibility = if (upd.notes.isNotBlank()) View.VISIBLE else View.GONE
            b.updateBanner.visibility = View.VISIBLE
        }
    }
}
