package com.zalsaren.ui

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.zalsaren.map.GeoIp
import com.zalsaren.map.LatLon
import com.zalsaren.map.LocationStore
import com.zalsaren.map.StationMark
import com.zalsaren.model.ConnectionStatus
import com.zalsaren.model.NoiseReductionProfile
import com.zalsaren.model.TunerState
import com.zalsaren.network.AirspyDirectory
import com.zalsaren.network.FftFrame
import com.zalsaren.network.ServerStore
import com.zalsaren.network.UpdateChecker
import com.zalsaren.radio.Radio
import com.zalsaren.radio.RadioService

import com.zalsaren.map.CountryLookup

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * UI glue on top of the process-wide [RadioEngine][com.zalsaren.radio.RadioEngine] (owned by [Radio]).
 * [manageService] starts the playback service when audio is switched on and stops it when
 * audio is switched off.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Engine is process-wide, so its state outlives this ViewModel; collectors here stop with
     * viewModelScope, not the engine.
     */
    private val engine = Radio.engine

    private val prefs = app.getSharedPreferences("zalsaren", Context.MODE_PRIVATE)

    /** Store for the SDR location and station markers. */
    private val locStore = LocationStore(app)

    /** Known servers; successful connections are recorded here. */
    val serverStore = ServerStore(app)

    /** Incremented on map data changes → map screen markers refresh (incl. the recorded station's name). */
    private val _mapTick = MutableStateFlow(0)
    /**
     * The value itself carries no meaning; observers react to each new number as "map data
     * changed".
     */
    val mapTick: StateFlow<Int> = _mapTick

    /**
     * An update, if a newer version than this build is available. `null` means no
     * update available or unknown.
     */
    private val _updateAvailable = MutableStateFlow<UpdateChecker.UpdateInfo?>(null)
    val updateAvailable: StateFlow<UpdateChecker.UpdateInfo?> = _updateAvailable

    init {
        // On start: check for a newer release.
        viewModelScope.launch { _updateAvailable.value = UpdateChecker.check(currentVersionCode()) }

        // Playback service follows state.audioEnabled.
        viewModelScope.launch {
            // distinctUntilChanged means the service is started or stopped only when audioEnabled
            // flips, not on every state emission.
            engine.state.map { it.audioEnabled }.distinctUntilChanged().collect { manageService(it) }
        }

        // Persist last frequency (used as start frequency on connect).
        viewModelScope.launch {
            // Only positive frequencies are saved, so a zero or negative value never replaces the
            // last good start frequency.
            engine.state.map { it.frequencyHz }.distinctUntilChanged().collect { hz ->
                if (hz > 0) prefs.edit().putLong(KEY_LAST_FREQ, hz).apply()
            }
        }

        // Successful connection: record the server in the history.
        viewModelScope.launch {
            engine.state.map { it.connectionStatus }.distinctUntilChanged().collect { status ->
                if (status == ConnectionStatus.ONLINE) {
                    // The host recorded is the one saved by connect(), which writes prefs before
                    // calling the engine, so ONLINE pairs with the server just requested.
                    val (host, port) = lastServer()
                    serverStore.recordConnected(host, port)
                }
            }
        }

        // Once a station marker exists for a frequency, keep its name in sync with the RDS
        // callsign as it arrives (observed via frequency and RDS changes).
        viewModelScope.launch {
            // Only the frequency is taken from the pair; the callsign is re-read from the current
            // state so the name reflects the latest RDS value, not the one captured when the pair
            // was emitted. A state that has already moved to another frequency is skipped: its
            // callsign and frequency text belong to that frequency, whose own emission follows.
            engine.state.map { Pair(it.frequencyHz, it.rdsPs) }.distinctUntilChanged().collect { (hz, _) ->
                val s = engine.state.value
                if (s.frequencyHz != hz) return@collect
                val rds = s.rdsPs.trim().takeIf {
                    // Callsigns containing the separator are skipped, so a name built as "callsign
                    // · frequency" is never nested inside another name.
                    it.isNotBlank() && !it.contains('·')
                }
                if (rds == null) return@collect
                // Only existing markers are renamed; a callsign alone never creates a marker.
                val existing = locStore.getStation(hz) ?: return@collect
                val name = "$rds · ${s.frequencyMhzText}"
                // Writing and bumping the tick only on a real change keeps repeated RDS updates
                // from rewriting storage and redrawing the map.
                if (existing.name != name) {
                    locStore.setStation(hz, existing.lat, existing.lon, name)
                    _mapTick.value = _mapTick.value + 1
                }
            }
        }
    }

    val state: StateFlow<TunerState> get() = engine.state
    val log: StateFlow<List<String>> get() = engine.log
    val fftFrames: SharedFlow<FftFrame> get() = engine.fftFrames
    fun getAudioLevel() = engine.audioLevel

    /** Last used server, as a pair (host, port) for prefill. */
    fun lastServer(): Pair<String, Int> =
        (prefs.getString(KEY_HOST, "") ?: "") to prefs.getInt(KEY_PORT, 5555)

    /**
     * Connection attempt: remember the server → engine.
     * Then look up the host's location via GeoIp; a hit sets the automatic SDR location.
     */
    fun connect(host: String, port: Int) {
        prefs.edit().putString(KEY_HOST, host).putInt(KEY_PORT, port).apply()
        // With no saved frequency, the connection starts at 100.9 MHz.
        val freq = prefs.getLong(KEY_LAST_FREQ, 100_900_000L)
        engine.connect(host, port, freq)

        viewModelScope.launch {
            // The lookup runs after engine.connect and does not wait for it; a miss (null) leaves
            // the SDR location and map tick untouched.
            val loc = GeoIp.lookup(host) ?: return@launch
            locStore.setSdrAuto(loc.lat, loc.lon)
            _mapTick.value = _mapTick.value + 1
        }
    }

    /**
     * Reads the Airspy server directory (fail-safe: null = unreachable).
     * The country lookup ([CountryLookup]) is loaded first.
     */
    fun fetchDirectory(onResult: (List<AirspyDirectory.Entry>?) -> Unit) {
        viewModelScope.launch {
            // Any other exception from the lookup load or the directory fetch becomes null, so the
            // caller sees one "unreachable" result instead of a crash.
            val entries = try {
                withContext(Dispatchers.IO) {
                    CountryLookup.ensureLoaded(getApplication())
                    AirspyDirectory.fetch()
                }
            } catch (e: CancellationException) {
                // A cleared view model has no screen to call back.
                throw e
            } catch (_: Exception) {
                null
            }
            // Called back on the viewModelScope dispatcher, outside the IO context.
            onResult(entries)
        }
    }

    /** Read-only access to the map data. */
    fun sdrLocation(): LatLon? = locStore.getSdr()
    fun stationFor(freqHz: Long): StationMark? = locStore.getStation(freqHz)
    fun isSdrManual(): Boolean = locStore.isSdrManual()

    /** Mark station: current frequency gets a marker with auto name. */
    fun markStation(lat: Double, lon: Double) {
        val s = state.value
        // The name is taken from the same state snapshot as the frequency, so marker key and label
        // match.
        locStore.setStation(s.frequencyHz, lat, lon, stationName(s))
        _mapTick.value = _mapTick.value + 1
    }

    /**
     * Station marker name: RDS callsign (e.g. “NDR 2”) plus frequency, otherwise
     * just the frequency (“87.8”).
     */
    private fun stationName(s: TunerState): String {
        // Blank callsigns and ones already containing the separator don't count.
        val rds = s.rdsPs.trim().takeIf { it.isNotBlank() && !it.contains('·') }
        return if (rds != null) "$rds · ${s.frequencyMhzText}" else s.frequencyMhzText
    }

    /** Remove station marker at current frequency. true = removed. */
    fun removeStation(): Boolean {
        // The tick is bumped only when a marker was actually removed.
        val removed = locStore.removeStation(state.value.frequencyHz)
        if (removed) _mapTick.value = _mapTick.value + 1
        return removed
    }

    /** Set the SDR location manually. */
    fun setSdrManual(lat: Double, lon: Double) {
        locStore.setSdr(lat, lon)
        _mapTick.value = _mapTick.value + 1
    }

    fun disconnect() = engine.disconnect()
    fun tuneToHz(hz: Long) = engine.tuneToHz(hz)
    fun tuneToMhz(mhz: Double) = engine.tuneToMhz(mhz)
    fun step(deltaHz: Long) = engine.step(deltaHz)
    fun setBandwidth(khz: Int) = engine.setBandwidth(khz)
    fun setGain(index: Int) = engine.setGain(index)
    fun toggleAudio() = engine.toggleAudio()
    fun setChannelBandwidth(khz: Int) = engine.setChannelBandwidth(khz)
    fun setDeemphasis(us: Int) = engine.setDeemphasis(us)
    fun setStereoEnabled(on: Boolean) = engine.setStereoEnabled(on)
    fun setNoiseReductionEnabled(on: Boolean) = engine.setNoiseReductionEnabled(on)
    fun setNoiseReductionProfile(profile: NoiseReductionProfile) = engine.setNoiseReductionProfile(profile)
    fun setNoiseReductionCutoffHz(hz: Int) = engine.setNoiseReductionCutoffHz(hz)
    fun setVolume(v: Float) = engine.setVolume(v)
    fun clearLog() = engine.clearLog()

    /** Starts [RadioService] when audio is on, stops it when off. */
    private fun manageService(audioOn: Boolean) {
        val app = getApplication<Application>()
        val intent = Intent(app, RadioService::class.java)
        // startForegroundService is used for the start path; the service is expected to enter the
        // foreground promptly once started this way.
        if (audioOn) ContextCompat.startForegroundService(app, intent)
        else app.stopService(intent)
    }

    /** Close the update notice. */
    fun dismissUpdate() { _updateAvailable.value = null }

    /** The installed version (versionCode), passed to the update check. */
    private fun currentVersionCode(): Int {
        val app = getApplication<Application>()
        val pi = app.packageManager.getPackageInfo(app.packageName, 0)
        // The long version code is narrowed to Int; values above Int.MAX_VALUE would wrap.
        return PackageInfoCompat.getLongVersionCode(pi).toInt()
    }

    companion object {
        private const val KEY_HOST = "last_host"
        private const val KEY_PORT = "last_port"
        private const val KEY_LAST_FREQ = "last_freq"
    }
}
