/*
 * Builds the main screen from the view binding, sends every control action to MainViewModel and
 * repaints widgets from a TunerState in render. onCreate loads the osmdroid configuration before
 * inflating the layout that holds the map, wires the controls, and then runs the state, spectrum,
 * update-banner and recording collectors for as long as the activity is STARTED. Listeners compare
 * against vm.state.value and skip the call when the value already matches. Map taps act on the
 * mode armed by two buttons, which resets to NONE after each mark. redrawMap rebuilds every
 * overlay except index 0, the tap receiver.
 */
package com.zalsaren.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.zalsaren.R
import com.zalsaren.databinding.ActivityMainBinding
import com.zalsaren.dsp.RdsDecoder
import com.zalsaren.map.CountryLookup
import com.zalsaren.map.LatLon
import com.zalsaren.map.LocationStore
import com.zalsaren.model.ConnectionStatus
import com.zalsaren.model.FmChannelGrid
import com.zalsaren.model.FmRegion
import com.zalsaren.model.NoiseReductionProfile
import com.zalsaren.model.TunerState
import com.zalsaren.network.AirspyDirectory
import com.zalsaren.rec.RecService

import kotlinx.coroutines.launch

import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

import java.util.TimeZone

import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Tela principal: conexão, sintonia, áudio, espectro, mapa, log, servidores e gravação,
 * tudo através do [MainViewModel].
 */
class MainActivity : AppCompatActivity() {

    /**
     * Resolved lazily from this activity's view-model store on first access, so the same
     * MainViewModel instance outlives configuration changes such as rotation.
     */
    val vm: MainViewModel by ViewModelLazy(
        MainViewModel::class, ViewModelStoreProducer(this), ViewModelFactoryProducer(this),
        ViewModelExtrasProducer(null, this)
    )
    /**
     * Assigned in onCreate before setupMap and wireControls run. Any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var b: ActivityMainBinding

    /** Link de download da atualização mostrada no banner. */
    var pendingUpdateUrl: String? = null

    private enum class Mode { NONE, SDR, STATION }
    /**
     * Marker type that the next single map tap will set. NONE lets taps pass through to the map
     * unhandled.
     */
    private var mode: Mode = Mode.NONE

    /** Grade FM pelo fuso horário do aparelho: America/… usa a grade das Américas. */
    private val region: FmRegion
        get() = if (TimeZone.getDefault().id.startsWith("America/")) FmRegion.AMERICAS else FmRegion.EUROPE

    /** Consentimento de captura de tela → inicia a gravação. */
    private val recConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        // Recording starts only for RESULT_OK with a non-null Intent. A cancelled dialog or
        // missing data shows a toast instead. The result code and Intent go to RecService as
        // extras.
        if (r.resultCode == RESULT_OK && data != null) {
            ContextCompat.startForegroundService(this, Intent(this, RecService::class.java)
                .putExtra(RecService.EXTRA_RESULT_CODE, r.resultCode).putExtra(RecService.EXTRA_DATA, data))
        } else toast("Gravação cancelada")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The configuration is loaded from its own private preferences before inflate, so the map
        // view in the layout is created with it. The package name is used as the user agent for
        // tile requests.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = packageName
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        setupMap()
        wireControls()
        lifecycleScope.launch {
            // repeatOnLifecycle cancels every collector launched here when the activity stops and
            // relaunches them on each start, so nothing updates views in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                ObserveStateBlock(this@MainActivity)(this)
                launch { vm.fftFrames.collect(SpectrumFrameCollector(this@MainActivity)) }
                launch { collectUpdateBanner() }
                wireHelpAndRecCollectors(this)
            }
        }
    }

    private fun wireControls() {
        val tabs = listOf(b.tabConn to b.panelConn, b.tabBand to b.panelBand,
                          b.tabAudio to b.panelAudio, b.tabSpec to b.panelSpec)
        // Each tab shows exactly its own panel and hides the other three. The match is by identity
        // (===) against the clicked tab.
        for ((tab, _) in tabs) tab.setOnClickListener {
            for ((t, p) in tabs) p.visibility = if (t === tab) View.VISIBLE else View.GONE
        }

        // Conexão
        val (host, port) = vm.lastServer()
        // The inputs are prefilled with the last server the view model reports, so Connect works
        // without typing.
        fill(host, port)
        b.btnConnect.setOnClickListener {
            // Acts as a toggle: ONLINE disconnects, while CONNECTING or OFFLINE starts a connect
            // with the trimmed IP and the parsed port (5555 when the field is not a number).
            if (vm.state.value.connectionStatus == ConnectionStatus.ONLINE) vm.disconnect()
            else vm.connect(b.inputIp.text.toString().trim(), portInput())
        }
        b.btnServers.setOnClickListener { showServers() }
        b.btnSaveFavorite.setOnClickListener { toggleFavorite() }
        b.btnDirectory.setOnClickListener { vm.fetchDirectory { showDirectory(it) } }

        // Frequência
        b.btnGo.setOnClickListener {
            val mhz = b.inputFreq.text.toString().trim().toDoubleOrNull()
            if (mhz == null) toast("Frequência inválida: digite em MHz, ex. 100.9") else vm.tuneToMhz(mhz)
        }
        // Moves one channel on the regional grid from the current frequency. For example, 100.9
        // MHz up gives 101.0 in Europe and 101.1 in the Americas.
        b.btnUp.setOnClickListener { vm.tuneToHz(FmChannelGrid.step(vm.state.value.frequencyHz, region, 1)) }
        b.btnDown.setOnClickListener { vm.tuneToHz(FmChannelGrid.step(vm.state.value.frequencyHz, region, -1)) }
        // ±FAST_STEP_HZ (1 MHz) is passed to vm.step as a signed offset from the current
        // frequency.
        b.btnFastUp.setOnClickListener { vm.step(FAST_STEP_HZ) }
        b.btnFastDown.setOnClickListener { vm.step(-FAST_STEP_HZ) }
        // Returns to the nearest grid channel. For example, 100.94 MHz in Europe becomes 100.9.
        b.btnSnapChannel.setOnClickListener { vm.tuneToHz(FmChannelGrid.snap(vm.state.value.frequencyHz, region)) }
        // onUserChange passes on only drags by the user, so progress set by render never calls
        // setGain back.
        b.seekGain.onUserChange { vm.setGain(it) }

        // Áudio (os listeners ignoram o eco do render, que já reflete o estado)
        b.btnAudio.setOnClickListener { vm.toggleAudio() }
        // Progress is divided by 100, so 50 sends a volume of 0.5.
        b.seekVolume.onUserChange { vm.setVolume(it / 100f) }
        b.radioChannel.setOnCheckedChangeListener { _, id ->
            val khz = when (id) { R.id.ch100 -> 100; R.id.ch150 -> 150; else -> 200 }
            if (khz != vm.state.value.channelBandwidthKhz) vm.setChannelBandwidth(khz)
        }
        b.radioDeemph.setOnCheckedChangeListener { _, id ->
            val us = if (id == R.id.de50) 50 else 75
            if (us != vm.state.value.deemphasisUs) vm.setDeemphasis(us)
        }
        b.switchStereo.setOnCheckedChangeListener { _, on ->
            if (on != vm.state.value.stereoRequested) vm.setStereoEnabled(on)
        }
        b.switchNoiseReduction.setOnCheckedChangeListener { _, on ->
            if (on != vm.state.value.noiseReductionEnabled) vm.setNoiseReductionEnabled(on)
        }
        // One listener per profile button. render, not this handler, marks which button is
        // selected.
        for ((btn, p) in nrButtons()) btn.setOnClickListener { vm.setNoiseReductionProfile(p) }
        b.seekNrCutoff.onUserChange { vm.setNoiseReductionCutoffHz(it) }

        // Log
        b.btnToggleLog.setOnClickListener {
            // The log panel toggles between VISIBLE and GONE, and the button label flips to match.
            val show = b.logContainer.visibility != View.VISIBLE
            b.logContainer.visibility = if (show) View.VISIBLE else View.GONE
            b.btnToggleLog.text = if (show) "Ocultar ▲" else "Mostrar ▼"
        }
        b.btnClearLog.setOnClickListener { vm.clearLog() }

        // Mapa
        b.btnSetSdrManual.setOnClickListener { mode = if (mode == Mode.SDR) Mode.NONE else Mode.SDR; updateMapHint() }
        b.btnMarkStation.setOnClickListener { mode = if (mode == Mode.STATION) Mode.NONE else Mode.STATION; updateMapHint() }
        b.mapDistance.setOnClickListener {
            val s = vm.state.value
            // The big map receives the current frequency in Hz and its display text as extras.
            startActivity(Intent(this, MapActivity::class.java)
                .putExtra(MapActivity.EXTRA_FREQ_HZ, s.frequencyHz)
                .putExtra(MapActivity.EXTRA_FREQ_LABEL, s.frequencyMhzText))
        }

        // Atualização, gravação e ajuda
        b.btnUpdateDownload.setOnClickListener {
            // Does nothing while pendingUpdateUrl is null. Otherwise the link opens in whichever
            // app handles ACTION_VIEW for it.
            pendingUpdateUrl?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
        b.btnUpdateDismiss.setOnClickListener { vm.dismissUpdate() }
        b.btnRec.setOnClickListener {
            // RecService.recording decides the action. When true, stopping the service ends the
            // recording. When false, the system screen-capture consent is launched, and recConsent
            // starts the service if the user approves.
            if (RecService.recording.value) stopService(Intent(this, RecService::class.java))
            else recConsent.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
        }
        b.btnHelp.setOnClickListener {
            AlertDialog.Builder(this).setTitle("Como usar").setMessage(HELP).setPositiveButton("OK", null).show()
        }
    }

    fun render(s: TunerState) {
        // The when is used as a value, so it must cover every ConnectionStatus. A new status will
        // not compile until it is given a label and a color here.
        val (status, color) = when (s.connectionStatus) {
            ConnectionStatus.ONLINE -> R.string.status_online to R.color.status_online
            ConnectionStatus.CONNECTING -> R.string.status_connecting to R.color.status_connecting
            ConnectionStatus.OFFLINE -> R.string.status_offline to R.color.status_offline
        }
        b.badgeStatus.setText(status)
        b.badgeStatus.setTextColor(getColor(color))
        val online = s.connectionStatus == ConnectionStatus.ONLINE
        b.btnConnect.setText(if (online) R.string.disconnect else R.string.connect)
        val info = s.deviceInfo
        b.textDeviceInfo.text = info?.let {
            "${it.deviceName} · ${it.sampleRateText} · ${it.frequencyRangeText} · ganho ${it.gainRangeText}"
        } ?: ""
        // Bytes are shown in decimal kB. For example, 12345 B/s and 80 packets give "12.3 kB/s ·
        // 80 pacotes", and the decimal separator follows the default locale.
        b.textThroughput.text = "%.1f kB/s · %d pacotes".format(s.bytesPerSecond / 1000.0, s.packetsReceived)

        b.textFrequency.text = s.frequencyMhzText
        val off = FmChannelGrid.offsetFromChannel(s.frequencyHz, region)
        // The offset is signed Hz from the nearest channel, shown in whole kHz. For example,
        // 100.85 MHz in the Americas gives -50_000, shown as "-50 kHz fora do canal". Division by
        // 1000 truncates toward zero.
        b.textChannelOffset.text = if (off == 0L) "No canal" else "%+d kHz fora do canal".format(off / 1000)
        b.textTuneRange.text = s.tuneRangeText
        // max is set before progress because SeekBar clamps progress to the current max. Without
        // device info the max is 0.
        b.seekGain.max = info?.maximumGainIndex ?: 0
        // A negative gainIndex means the gain is unknown: the bar keeps its old position and the
        // label shows a dash.
        if (s.gainIndex >= 0) b.seekGain.progress = s.gainIndex
        b.textGain.text = if (s.gainIndex >= 0) "Ganho: ${s.gainIndex}" else "Ganho: —"
        b.rowSignal.visibility = if (online) View.VISIBLE else View.GONE
        b.barSignal.progress = s.signalPct
        b.textSignal.text = "Sinal: ${s.signalPct}%"
        // The RDS row shows once PI is non-zero or PS or RT has text. PI 0 with blank texts hides
        // it.
        val rds = s.rdsPi != 0 || s.rdsPs.isNotBlank() || s.rdsRt.isNotBlank()
        b.rowRds.visibility = if (rds) View.VISIBLE else View.GONE
        b.textRdsPs.text = s.rdsPs.trim()
        b.textRdsRt.text = s.rdsRt.trim()
        // PI is printed as four uppercase hex digits. A PTY outside the PTY_LABELS indices gives
        // an empty label instead of throwing.
        b.textRdsInfo.text = "PI %04X · %s".format(s.rdsPi, RdsDecoder.PTY_LABELS.getOrElse(s.rdsPty) { "" })

        b.btnAudio.setText(if (s.audioEnabled) R.string.audio_stop else R.string.audio_play)
        // This is the reverse of the listener mapping: any bandwidth other than 100 or 150 checks
        // ch200. check() and isChecked fire the listeners above, whose equality tests then skip
        // the view-model call.
        b.radioChannel.check(when (s.channelBandwidthKhz) { 100 -> R.id.ch100; 150 -> R.id.ch150; else -> R.id.ch200 })
        b.radioDeemph.check(if (s.deemphasisUs == 50) R.id.de50 else R.id.de75)
        b.switchStereo.isChecked = s.stereoRequested
        b.textStereoStatus.text = if (s.stereoActive) "Estéreo ●" else "Mono"
        b.switchNoiseReduction.isChecked = s.noiseReductionEnabled
        val nr = if (s.noiseReductionEnabled) View.VISIBLE else View.GONE
        b.rowNrProfiles.visibility = nr
        b.rowNrIntensity.visibility = nr
        // matching returns the profile whose cutoff equals the state's cutoff, or CUSTOM when none
        // does (2200 gives PADRAO, 3000 gives CUSTOM). CUSTOM has no button, so a custom cutoff
        // leaves every button unhighlighted.
        val match = NoiseReductionProfile.matching(s.noiseReductionMinCutoffHz)
        for ((btn, p) in nrButtons()) {
            btn.isSelected = p == match
            btn.backgroundTintList = ColorStateList.valueOf(if (p == match) getColor(R.color.accent) else Color.TRANSPARENT)
        }
        b.seekNrCutoff.progress = s.noiseReductionMinCutoffHz
        b.textNrCutoff.text = "Corte: ${s.noiseReductionMinCutoffHz} Hz"
        // The banner follows each state change, such as a new frequency or station name, but only
        // while a recording is running.
        if (RecService.recording.value) updateRecBanner()
    }

    /** O que está sendo gravado: frequência e nome RDS. */
    fun updateRecBanner() {
        val s = vm.state.value
        val ps = s.rdsPs.trim()
        // " · " and the trimmed PS are appended only when PS is not blank.
        b.recBanner.text = "⏺ Gravando ${s.frequencyMhzText}" + if (ps.isNotEmpty()) " · $ps" else ""
    }

    private fun setupMap() {
        b.map.setTileSource(TileSourceFactory.MAPNIK)
        b.map.setMultiTouchControls(true)
        b.map.controller.setZoom(5.0)
        // Toque simples marca o ponto conforme o botão armado (como no MapActivity).
        b.map.overlays.add(0, MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                when (mode) {
                    Mode.SDR -> { vm.setSdrManual(p.latitude, p.longitude); toast("Local do SDR salvo") }
                    Mode.STATION -> {
                        vm.markStation(p.latitude, p.longitude)
                        toast("Estação ${vm.state.value.frequencyMhzText} marcada")
                    }
                    // An unarmed tap returns false, leaving it unconsumed for the map and other
                    // overlays.
                    Mode.NONE -> return false
                }
                // Every mark disarms the mode, so a second tap does not move the marker again.
                mode = Mode.NONE
                updateMapHint()
                return true
            }
            override fun longPressHelper(p: GeoPoint): Boolean = false
        }))
        updateMapHint()
    }

    private fun updateMapHint() {
        b.mapHint.text = when (mode) {
            Mode.SDR -> "Toque no mapa para marcar o local do SDR receptor."
            Mode.STATION -> "Toque no mapa para marcar o local da estação ${vm.state.value.frequencyMhzText}."
            Mode.NONE -> "Use os botões e toque no mapa para marcar. Toque na distância para o mapa grande."
        }
    }

    /** Redesenha SDR, estação da frequência atual, linha e distância (como MapActivity.redraw). */
    fun redrawMap() {
        val m = b.map
        // Removes markers and the line from the end, stopping at index 0, the events overlay added
        // in setupMap.
        while (m.overlays.size > 1) m.overlays.removeAt(m.overlays.size - 1)
        val s = vm.state.value
        val sdr = vm.sdrLocation()
        // The station is looked up by the current frequency, so tuning elsewhere shows that
        // frequency's station or none.
        val st = vm.stationFor(s.frequencyHz)
        // The SDR marker is centered on its point (vertical anchor 0.5). The station marker's
        // bottom edge sits on its point (anchor 1.0).
        if (sdr != null) addMarker(GeoPoint(sdr.lat, sdr.lon), "SDR receptor", 0.5f)
        if (st != null) addMarker(GeoPoint(st.lat, st.lon), "📻 ${st.name}", 1.0f)
        if (sdr != null && st != null) {
            m.overlays.add(Polyline().apply {
                setPoints(listOf(GeoPoint(sdr.lat, sdr.lon), GeoPoint(st.lat, st.lon)))
                outlinePaint.color = Color.parseColor("#B6FF00")
                outlinePaint.strokeWidth = 5f
            })
            // Great-circle distance in km, for example about 111.2 km for one degree of latitude
            // at the same longitude.
            val km = LocationStore.distanceKm(sdr, LatLon(st.lat, st.lon))
            b.mapDistance.text = "Distância: %.1f km".format(km)
            m.controller.setZoom(7.0)
            m.controller.setCenter(GeoPoint((sdr.lat + st.lat) / 2, (sdr.lon + st.lon) / 2))
            // The span is the coordinate difference widened by 40% plus 0.01°, so both markers sit
            // inside the view and the span is never zero when the points coincide. For example, a
            // 1° latitude gap gives 1.41°.
            m.controller.zoomToSpan(abs(sdr.lat - st.lat) * 1.4 + 0.01, abs(sdr.lon - st.lon) * 1.4 + 0.01)
        } else {
            b.mapDistance.text = when {
                sdr == null && st == null -> "Marque o SDR e a estação"
                sdr == null -> "Falta marcar o local do SDR"
                else -> "Falta marcar a estação ${s.frequencyMhzText}"
            }
            // With only one point, the map centers on whichever exists, preferring the SDR. With
            // neither, the camera stays where it was.
            val focus = sdr ?: st?.let { LatLon(it.lat, it.lon) }
            if (focus != null) {
                m.controller.setCenter(GeoPoint(focus.lat, focus.lon))
                m.controller.setZoom(8.0)
            }
        }
        // Forces a repaint so the removed and added overlays show at once.
        m.invalidate()
    }

    private fun addMarker(p: GeoPoint, title: String, anchorV: Float) {
        b.map.overlays.add(Marker(b.map).apply {
            position = p
            setAnchor(Marker.ANCHOR_CENTER, anchorV)
            this.title = title
        })
    }

    /** Histórico e favoritos; cabeçalhos não são selecionáveis, um toque preenche IP e porta. */
    private fun showServers() {
        val store = vm.serverStore
        // Rows form one flat list: a favorites header, the favorites, a history header, then the
        // history. Each section is left out when empty. Headers carry a blank host and port 0.
        val rows = mutableListOf<ServerRow>()
        val favs = store.favorites()
        if (favs.isNotEmpty()) {
            rows += ServerRow("★ FAVORITOS", "", 0, isFavorite = false, isHeader = true)
            favs.mapTo(rows) { ServerRow("★ ${it.name}", it.host, it.port, isFavorite = true) }
        }
        val hist = store.history()
        if (hist.isNotEmpty()) {
            rows += ServerRow("RECENTES", "", 0, isFavorite = false, isHeader = true)
            hist.mapTo(rows) { ServerRow("${it.host}:${it.port}", it.host, it.port, isFavorite = false) }
        }
        // No dialog opens when both lists are empty.
        if (rows.isEmpty()) { toast("Nenhum servidor salvo ainda"); return }
        // The labels are mapped from rows in the same order, so the clicked index i reads the
        // matching row.
        AlertDialog.Builder(this).setTitle("Servidores")
            .setAdapter(ServerAdapter(this, rows, rows.map { it.label })) { _, i -> fill(rows[i].host, rows[i].port) }
            .show()
    }

    private fun toggleFavorite() {
        val host = b.inputIp.text.toString().trim()
        val port = portInput()
        // A blank host is rejected before the store is touched.
        if (host.isBlank()) { toast("Informe o IP do SpyServer"); return }
        val store = vm.serverStore
        // The same host and port pair toggles: an existing favorite is removed, otherwise it is
        // added.
        if (store.isFavorite(host, port)) {
            store.removeFavorite(host, port)
            toast("$host:$port removido dos favoritos")
        } else {
            store.addFavorite("", host, port)
            toast("$host:$port salvo nos favoritos")
        }
    }

    /** Diretório público ordenado, com bandeira/país e filtro; um toque preenche IP e porta. */
    private fun showDirectory(entries: List<AirspyDirectory.Entry>?) {
        // A null list means the directory fetch failed. An empty list still opens the dialog, with
        // no rows.
        if (entries == null) { toast("Diretório de servidores inacessível"); return }
        val sorted = entries.sortedWith(OwnerThenByComparator(BusyThenByComparator(
            CoversFmThenByDescendingComparator(OnlineDescendingComparator()))))
        // Country and label are computed once per entry and indexed like sorted, so each keystroke
        // only scans strings.
        val countries = sorted.map { CountryLookup.flagAndCountry(it.lat, it.lon) }
        val labels = sorted.map { it.label }
        // shown holds the indices into sorted of the rows now listed. The adapter, the filter
        // watcher and the click handler share this one holder, so they all see each reassignment.
        val shown = Ref.ObjectRef<List<Int>>().apply { element = emptyList() }
        val adapter = DirectoryAdapter(this, sorted, shown)
        // An empty query lists every entry before the user types.
        applyFilter(shown, sorted, adapter, countries, labels, "")
        val filter = EditText(this).apply {
            hint = "Filtrar por país, nome ou dono"
            addTextChangedListener(DirectoryFilterWatcher(shown, sorted, adapter, countries, labels))
        }
        val list = ListView(this).apply { this.adapter = adapter }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(filter)
            addView(list)
        }
        val dlg = AlertDialog.Builder(this).setTitle("Diretório de servidores").setView(box)
            .setNegativeButton("Fechar", null).show()
        list.setOnItemClickListener { _, _, pos, _ ->
            val e = sorted[shown.element[pos]]
            fill(e.host, e.port)
            dlg.dismiss()
        }
    }

    private fun fill(host: String, port: Int) {
        b.inputIp.setText(host)
        b.inputPort.setText(port.toString())
    }

    /**
     * Falls back to port 5555 when the field is blank or not an integer.
     */
    private fun portInput() = b.inputPort.text.toString().trim().toIntOrNull() ?: 5555

    private fun nrButtons() = listOf(
        b.btnNrHifi to NoiseReductionProfile.HIFI, b.btnNrPadrao to NoiseReductionProfile.PADRAO,
        b.btnNrDx to NoiseReductionProfile.DX, b.btnNrVoz to NoiseReductionProfile.VOZ,
    )

    private fun SeekBar.onUserChange(f: (Int) -> Unit) =
        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user drags invoke f. Progress changes set in code are ignored.
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) { if (fromUser) f(progress) }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /** O mapa acompanha o ciclo de vida da activity. */
    override fun onResume() { super.onResume(); b.map.onResume() }
    override fun onPause() { super.onPause(); b.map.onPause() }

    companion object {
        /**
         * Offset used by the ◀◀ ▶▶ buttons, in Hz.
         */
        private const val FAST_STEP_HZ = 1_000_000L

        private const val HELP =
            "1. Conexão: informe IP e porta de um SpyServer (ou escolha em Servidores ou no Diretório) " +
            "e toque em Conectar. O áudio liga sozinho na última frequência ouvida.\n\n" +
            "2. Banda: digite a frequência em MHz e toque em Ir, use ◀ ▶ para o canal vizinho, " +
            "◀◀ ▶▶ para saltar 1 MHz e Canal para voltar à grade. O ganho só muda se o SDR permitir.\n\n" +
            "3. Áudio: volume, filtro de canal (100 kHz corta estéreo e RDS), de-ênfase " +
            "(75 µs nas Américas, 50 µs na Europa), estéreo e redução de ruído com perfis.\n\n" +
            "4. Espectro e mapa: a linha amarela marca a frequência sintonizada. Marque o SDR e a " +
            "estação no mapa para ver a distância; toque na distância para abrir o mapa grande.\n\n" +
            "5. ★ salva o servidor nos favoritos; ⏺ REC grava a tela com o áudio na galeria."

        /** Mostra no [adapter] só as entradas cujo rótulo ou país contém [query]. */
        fun applyFilter(
            shown: Ref.ObjectRef<List<Int>>,
            sorted: List<AirspyDirectory.Entry>,
            adapter: DirectoryAdapter,
            countries: List<String>,
            labels: List<String>,
            query: String
        ) {
            // A blank or whitespace-only query keeps every entry. Otherwise an entry stays if its
            // label or country contains the text, ignoring case.
            val q = query.trim()
            shown.element = sorted.indices.filter {
                q.isEmpty() || labels[it].contains(q, ignoreCase = true) || countries[it].contains(q, ignoreCase = true)
            }
            // The adapter is cleared and refilled in the order of shown, so list positions always
            // match shown's indices.
            adapter.clear()
            // The country is written before the label, and trim removes the leading spaces when
            // the country text is empty, as flagAndCountry returns before its table is loaded.
            adapter.addAll(shown.element.map { "${countries[it]}  ${labels[it]}".trim() })
        }
    }
}
