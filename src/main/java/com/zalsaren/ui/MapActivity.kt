/*
 * Shows an osmdroid map where the user marks the receiver location and the location of the station
 * at the frequency passed in the intent, both saved through LocationStore. The two buttons set a
 * mode, and the next confirmed single tap saves a point for that mode, resets the mode to NONE and
 * calls redraw. redraw rebuilds every overlay above index 0 from the store, so the tap-handling
 * overlay must stay at index 0 for taps to keep working.
 */
package com.zalsaren.ui

import android.graphics.Color
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.zalsaren.databinding.ActivityMapBinding
import com.zalsaren.map.LatLon
import com.zalsaren.map.LocationStore

import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import kotlin.math.abs

/**
 * Mapa (OpenStreetMap via osmdroid).
 * Marca 2 locais: o SDR receptor (um só, comum a todas as freqs) e cada estação
 * sintonizada (uma por frequência). Mostra a linha + distância em km.
 */
class MapActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMapBinding
    private lateinit var store: LocationStore
    /**
     * Stays 0 when the intent has no frequency, and the tap handler then refuses to mark a
     * station.
     */
    private var freqHz: Long = 0L
    private var freqLabel: String = ""

    private enum class Mode { NONE, SDR, STATION }
    /**
     * Chooses which point the next tap saves; NONE lets taps pass through to other overlays.
     */
    private var mode: Mode = Mode.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Carrega a config do osmdroid e define o user agent.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = packageName

        binding = ActivityMapBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = LocationStore(this)

        freqHz = intent.getLongExtra(EXTRA_FREQ_HZ, 0L)
        // The fallback label divides by a Double, so 7100000 Hz becomes "7.1 MHz".
        freqLabel = intent.getStringExtra(EXTRA_FREQ_LABEL)
            ?: "${freqHz / 1e6} MHz"
        binding.mapTitle.text = "Mapa de DX · $freqLabel"

        setupMap()
        wireButtons()
        redraw()
    }

    private fun setupMap() {
        binding.map.setTileSource(TileSourceFactory.MAPNIK)
        binding.map.setMultiTouchControls(true)
        binding.map.controller.setZoom(5.0)

        // Toque simples no mapa marca o ponto conforme o modo ativo.
        val receiver = object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                when (mode) {
                    Mode.SDR -> { store.setSdr(p.latitude, p.longitude); toast("Local do SDR salvo") }
                    Mode.STATION -> {
                        // Returning true here consumes the tap but skips the mode reset below, so
                        // the mode stays STATION.
                        if (freqHz <= 0L) { toast("Sintonize uma estação primeiro"); return true }
                        store.setStation(freqHz, p.latitude, p.longitude, freqLabel)
                        toast("Estação $freqLabel marcada")
                    }
                    // Returning false leaves the tap unhandled.
                    Mode.NONE -> return false
                }
                // Only one point is saved per button press, because the mode clears after each
                // save.
                mode = Mode.NONE
                updateButtons(); redraw()
                return true
            }
            override fun longPressHelper(p: GeoPoint): Boolean = false
        }
        // Index 0 keeps this overlay at the bottom, and redraw removes only the overlays above it.
        binding.map.overlays.add(0, MapEventsOverlay(receiver))
    }

    private fun wireButtons() {
        // Pressing the active button again cancels its mode, while pressing the other button
        // switches to that mode.
        binding.btnSetSdr.setOnClickListener { mode = if (mode == Mode.SDR) Mode.NONE else Mode.SDR; updateButtons() }
        binding.btnSetStation.setOnClickListener { mode = if (mode == Mode.STATION) Mode.NONE else Mode.STATION; updateButtons() }
    }

    private fun updateButtons() {
        binding.mapHint.text = when (mode) {
            Mode.SDR -> "Toque no mapa para marcar o local do SDR receptor."
            Mode.STATION -> "Toque no mapa para marcar o local da estação $freqLabel."
            Mode.NONE -> "Use os botões e toque no mapa para marcar."
        }
    }

    /** Redesenha pontos + linha + distância a partir do store. */
    private fun redraw() {
        // Limpa overlays anteriores (mantém só o MapEventsOverlay na base).
        while (binding.map.overlays.size > 1) binding.map.overlays.removeAt(binding.map.overlays.size - 1)

        val sdr = store.getSdr()
        val st = store.getStation(freqHz)

        if (sdr != null) addMarker(GeoPoint(sdr.lat, sdr.lon), "SDR receptor", 0.5f)
        // A vertical anchor of 1.0 puts the point at the marker's bottom edge, while 0.5 centres
        // the SDR marker on its point.
        if (st != null) addMarker(GeoPoint(st.lat, st.lon), "📻 ${st.name}", 1.0f)

        if (sdr != null && st != null) {
            val line = Polyline().apply {
                setPoints(listOf(GeoPoint(sdr.lat, sdr.lon), GeoPoint(st.lat, st.lon)))
                outlinePaint.color = Color.parseColor("#B6FF00")
                outlinePaint.strokeWidth = 5f
            }
            binding.map.overlays.add(line)
            val km = LocationStore.distanceKm(LatLon(sdr.lat, sdr.lon), LatLon(st.lat, st.lon))
            binding.mapDistance.text = "Distância: %.1f km".format(km)
            // Enquadra os dois pontos.
            binding.map.controller.setZoom(7.0)
            // The centre is a plain average of the degrees, so an SDR at (-23, -46) and a station
            // at (-22, -43) give (-22.5, -44.5).
            binding.map.controller.setCenter(GeoPoint((sdr.lat + st.lat) / 2, (sdr.lon + st.lon) / 2))
            // Ajusta o zoom ao vão entre os pontos, com folga, para os dois caberem na tela.
            binding.map.controller.zoomToSpan(abs(sdr.lat - st.lat) * 1.4 + 0.01, abs(sdr.lon - st.lon) * 1.4 + 0.01)
        } else {
            binding.mapDistance.text = when {
                sdr == null && st == null -> "Marque o SDR e a estação"
                sdr == null -> "Falta marcar o local do SDR"
                else -> "Falta marcar a estação $freqLabel"
            }
            // Centraliza no que existir ainda.
            val focus = sdr ?: st?.let { LatLon(it.lat, it.lon) }
            if (focus != null) {
                binding.map.controller.setCenter(GeoPoint(focus.lat, focus.lon))
                binding.map.controller.setZoom(8.0)
            }
        }
        // This forces a repaint after the overlay list has changed.
        binding.map.invalidate()
    }

    private fun addMarker(p: GeoPoint, title: String, anchorV: Float) {
        binding.map.overlays.add(Marker(binding.map).apply {
            position = p
            setAnchor(Marker.ANCHOR_CENTER, anchorV)
            this.title = title
        })
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /**
     * Passes the activity's resume and pause calls on to the MapView, as osmdroid expects.
     */
    override fun onResume() { super.onResume(); binding.map.onResume() }
    override fun onPause() { super.onPause(); binding.map.onPause() }

    companion object {
        /**
         * These are the intent keys: the frequency goes in as a Long in Hz, and the label is
         * optional.
         */
        const val EXTRA_FREQ_HZ = "freq_hz"
        const val EXTRA_FREQ_LABEL = "freq_label"
    }
}
