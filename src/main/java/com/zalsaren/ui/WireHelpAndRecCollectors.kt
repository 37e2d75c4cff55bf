/*
 * Launches two collectors in the given scope: one mirrors the recording state onto the record
 * button and banner, the other shows a toast for each saved result and then clears it.
 */
package com.zalsaren.ui

import android.view.View
import com.zalsaren.rec.RecService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun MainActivity.wireHelpAndRecCollectors(scope: CoroutineScope) {
    scope.launch {
        RecService.recording.collect { isRec ->
            b.btnRec.text = if (isRec) "⏹ PARAR" else "⏺ REC"
            b.recBanner.visibility = if (isRec) View.VISIBLE else View.GONE
            if (isRec) updateRecBanner()
        }
    }
    scope.launch {
        RecService.lastSaved.collect { path ->
            if (path != null) {
                // Error messages pass through unchanged; any other value is taken as a file name
                // under Movies/ZalsaRen.
                val msg = if (path.startsWith("ERRO")) path
                          else "🎬 Registro salvo na galeria: Movies/ZalsaRen/$path"
                toast(msg)
                // Setting the value back to null marks the result as handled, and a null value
                // shows no toast.
                RecService.lastSaved.value = null
            }
        }
    }
}
