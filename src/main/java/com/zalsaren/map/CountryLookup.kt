package com.zalsaren.map

import android.content.Context
import de.westnordost.countryboundaries.CountryBoundaries
import java.util.Locale

/**
 * Turn a lat/lon into "🇩🇪 Germany" using the bundled country-boundary table asset.
 * Loaded once; lookups before it is loaded (or outside table coverage) just return "".
 */
object CountryLookup {

    @Volatile private var boundaries: CountryBoundaries? = null

    fun ensureLoaded(ctx: Context) {
        if (boundaries != null) return
        synchronized(this) {
            if (boundaries != null) return
            // Double-checked under the lock so concurrent first calls parse the asset only once;
            // the volatile field publishes the loaded table to other threads.
            ctx.assets.open("boundaries180x90.ser").use { stream -> boundaries = CountryBoundaries.load(stream) }
        }
    }

    /** e.g. "🇩🇪 Germany", or "" when unknown. */
    fun flagAndCountry(lat: Double, lon: Double): String {
        val b = boundaries ?: return ""
        // Exactly (0,0) is treated as "no fix" and yields "" rather than a lookup.
        if (lat == 0.0 && lon == 0.0) return ""
        val ids = try {
            // The table takes longitude first, then latitude.
            b.getIds(lon, lat)
        } catch (_: Exception) {
            return ""
        }
        // Prefer a plain two-letter country id, else strip the subdivision suffix of the first id.
        val code = ids.firstOrNull { it.length == 2 }
            ?: ids.firstOrNull()?.substringBefore('-')
            ?: return ""
        return "${flagEmoji(code)} ${countryName(code)}"
    }

    /** Regional-indicator pair → flag. */
    fun flagEmoji(iso: String): String {
        if (iso.length != 2) return ""
        // Maps 'A'..'Z' onto regional indicators; "de" gives U+1F1E9 U+1F1EA. Non-letters yield
        // code points outside that range.
        val a = Character.toChars(0x1F1E6 + (iso[0].uppercaseChar() - 'A'))
        val b = Character.toChars(0x1F1E6 + (iso[1].uppercaseChar() - 'A'))
        return String(a) + String(b)
    }

    fun countryName(iso: String): String {
        val name = Locale("", iso).getDisplayCountry(Locale.getDefault())
        // Falls back to the raw code when the locale has no name for it.
        return name.ifBlank { iso }
    }
}
