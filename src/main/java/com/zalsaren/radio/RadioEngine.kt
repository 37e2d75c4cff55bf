package com.zalsaren.radio

import com.zalsaren.audio.AudioPlayer
import com.zalsaren.dsp.FmDemodulator
import com.zalsaren.model.ConnectionStatus
import com.zalsaren.model.NoiseReductionProfile
import com.zalsaren.model.TunerState
import com.zalsaren.network.FftFrame
import com.zalsaren.network.SpyServerClient
import com.zalsaren.network.SpyServerProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Camada de orquestração do rádio: conecta o [SpyServerClient] ao servidor,
 * sintoniza, ajusta filtros, demodula FM via [FmDemodulator] e toca via
 * [AudioPlayer]. Os pacotes IQ só são demodulados enquanto o áudio está ligado.
 *
 * Connect já dispara o stream e o áudio automaticamente, centrando na
 * frequência pedida (100.9 MHz por padrão) quando ela está na janela
 * disponível do SDR.
 */
class RadioEngine {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val client = SpyServerClient(scope)

    private val demod = FmDemodulator()
    private val audio = AudioPlayer()
    @Volatile private var audioActive = false

    /**
     * Pico do último buffer de áudio, normalizado 0..1. Sobe na hora e desce
     * suavizado.
     */
    @Volatile
    var audioLevel: Float = 0f
        private set

    /**
     * Recebe o PCM mono demodulado e a taxa de áudio atual. Invocado na
     * coroutine de processamento IQ, não pode bloquear.
     */
    @Volatile
    var pcmTap: ((ShortArray, Int) -> Unit)? = null

    /**
     * Frequência que o app quer ouvir, aplicada via [tuneToHz] no primeiro
     * Sync depois do connect, se estiver dentro da janela disponível.
     */
    @Volatile
    private var desiredFreqHz: Long = 100_900_000L

    /**
     * Sintonia e áudio automáticos pendentes até o primeiro Sync depois do
     * connect.
     */
    @Volatile
    private var autoListenPending: Boolean = false

    /** Estado público consumido pela UI. */
    private val _state = MutableStateFlow(TunerState())
    val state: StateFlow<TunerState> = _state.asStateFlow()

    private fun currentIqRate(): Int {
        val info = _state.value.deviceInfo ?: return 0
        return info.sampleRateForStage(_state.value.decimationStage).toInt()
    }

    private fun updateAudioLevel(pcm: ShortArray) {
        if (pcm.isEmpty()) return
        var peak = 0
        for (sample in pcm) {
            val v = sample.toInt()
            // Short.MIN_VALUE becomes 32768 here, because the value is widened to Int first, so
            // the peak reaches 1.0 exactly.
            val abs = if (v < 0) -v else v
            if (abs > peak) peak = abs
        }
        val level = peak / 32768f
        // Attack is instant and release is an EMA of 0.12 per buffer. Example: level 0.0 from 0.5
        // gives 0.44, then 0.387, and so on.
        audioLevel = if (level > audioLevel) level else level * 0.12f + audioLevel * 0.88f
    }

    private fun reconfigureAudio() {
        val iqRate = currentIqRate()
        // Without deviceInfo there is no IQ rate to configure the demodulator with.
        if (iqRate <= 0) return
        val s = _state.value
        val audioRate = demod.configure(iqRate, s.channelBandwidthKhz * 1000, s.deemphasisUs)
        _state.update { it.copy(audioSampleRate = audioRate) }
        // Restarts the player at the new rate, since the demodulator's output rate can change with
        // the IQ rate, bandwidth or de-emphasis.
        if (audioActive) audio.start(audioRate)
    }

    fun toggleAudio() {
        if (audioActive) stopAudio() else startAudio()
    }

    fun startAudio() {
        if (audioActive) return
        if (_state.value.connectionStatus != ConnectionStatus.ONLINE) {
            appendLog("Conecte-se antes de ligar o audio"); return
        }
        val audioRate = demod.configure(
            currentIqRate(),
            _state.value.channelBandwidthKhz * 1000,
            _state.value.deemphasisUs,
        )
        demod.reset()
        audio.start(audioRate)
        audioActive = true
        _state.update { it.copy(audioEnabled = true, audioSampleRate = audioRate) }
        appendLog(
            "Audio ligado · ${_state.value.channelBandwidthKhz} kHz · " +
                "${_state.value.deemphasisUs}us · ${audioRate}Hz",
        )
    }

    fun stopAudio() {
        if (!audioActive) return
        audioActive = false
        audio.stop()
        audioLevel = 0f
        _state.update { it.copy(audioEnabled = false) }
        appendLog("Audio desligado")
    }

    fun setChannelBandwidth(khz: Int) {
        _state.update { it.copy(channelBandwidthKhz = khz) }
        if (khz < 130) {
            appendLog("Filtro 100 kHz corta as subportadoras de 38/57 kHz — RDS e estereo indisponiveis")
        }
        if (audioActive) {
            reconfigureAudio()
            appendLog("Filtro de canal: $khz kHz")
        }
    }

    fun setStereoEnabled(on: Boolean) {
        demod.stereoEnabled = on
        // Turning stereo off also clears the stereo indicator right away. Turning it on waits for
        // the demodulator's next result.
        _state.update { it.copy(stereoRequested = on, stereoActive = if (on) it.stereoActive else false) }
    }

    fun setNoiseReductionEnabled(on: Boolean) {
        demod.noiseReductionEnabled = on
        _state.update { it.copy(noiseReductionEnabled = on) }
    }

    fun setNoiseReductionProfile(profile: NoiseReductionProfile) {
        // CUSTOM mantém o corte escolhido manualmente
        if (profile == NoiseReductionProfile.CUSTOM) return
        demod.nrMinCutoffHz = profile.minCutoffHz
        demod.nrMaxCutoffHz = profile.maxCutoffHz
        _state.update { it.copy(noiseReductionMinCutoffHz = profile.minCutoffHz) }
    }

    fun setNoiseReductionCutoffHz(hz: Int) {
        demod.nrMinCutoffHz = hz
        // A manual cutoff fixes the upper limit at 16 kHz, replacing the profile's maximum.
        demod.nrMaxCutoffHz = 16000
        _state.update { it.copy(noiseReductionMinCutoffHz = hz) }
    }

    fun setDeemphasis(us: Int) {
        _state.update { it.copy(deemphasisUs = us) }
        if (audioActive) {
            reconfigureAudio()
            appendLog("De-emphasis: ${us}us")
        }
    }

    fun setVolume(v: Float) {
        // Volume is clamped to 0..1.
        demod.volume = v.coerceIn(0f, 1f)
    }

    private fun handleEvent(event: SpyServerClient.Event) {
        when (event) {
            is SpyServerClient.Event.Log -> appendLog(event.message)
            is SpyServerClient.Event.DeviceReady -> {
                appendLog("SDR pronto: ${event.info.deviceName}")
                _state.update { it.copy(deviceInfo = event.info) }
            }
            is SpyServerClient.Event.Throughput -> _state.update {
                it.copy(bytesPerSecond = event.bytesPerSecond, packetsReceived = event.packetsTotal)
            }
            is SpyServerClient.Event.ConnectionLost -> {
                appendLog("Conexao perdida: ${event.reason}")
                _state.update { it.copy(connectionStatus = ConnectionStatus.OFFLINE, statusMessage = event.reason) }
            }
            is SpyServerClient.Event.Reconnecting -> {
                appendLog("Reconectando... tentativa ${event.attempt}/3")
                _state.update { it.copy(connectionStatus = ConnectionStatus.CONNECTING) }
            }
            SpyServerClient.Event.Reconnected -> {
                appendLog("Reconectado")
                _state.update { it.copy(connectionStatus = ConnectionStatus.ONLINE) }
            }
            is SpyServerClient.Event.Sync -> handleSync(event)
        }
    }

    private fun handleSync(event: SpyServerClient.Event.Sync) {
        val sync = event.sync
        // The FFT span is the device's maximum bandwidth halved fftDecimation times. Example:
        // 10,000,000 with shift 2 gives 2,500,000 Hz. It stays 0 without deviceInfo, and the
        // quality meter ignores frames while it is 0.
        val fftSpanHz = _state.value.deviceInfo?.let { it.maximumBandwidth shr client.fftDecimation } ?: 0L
        _state.update {
            it.copy(
                canControl = sync.canControl,
                centerHz = sync.deviceCenterHz,
                minTuneHz = sync.minIqCenterHz,
                maxTuneHz = sync.maxIqCenterHz,
                // só adota o centro do servidor enquanto o app ainda não fixou um
                fftCenterHz = if (it.fftCenterHz == 0L) sync.fftCenterHz else it.fftCenterHz,
                fftSpanHz = fftSpanHz,
                minFftHz = sync.minFftCenterHz,
                maxFftHz = sync.maxFftCenterHz,
                gainIndex = sync.gain.toInt(),
            )
        }
        // The flag is cleared before tuning, so a later Sync (after a reconnect, for example) does
        // not retune or turn the audio back on.
        if (autoListenPending) {
            autoListenPending = false
            val desired = desiredFreqHz
            // Falls back to the device's current center when the desired frequency is outside the
            // IQ window, so tuneToHz does not reject it.
            val target = if (desired in sync.minIqCenterHz..sync.maxIqCenterHz) desired else sync.deviceCenterHz
            appendLog(
                "Janela " + "%.1f".format(sync.minIqCenterHz / 1e6) + "–" +
                    "%.1f".format(sync.maxIqCenterHz / 1e6) + " MHz" +
                    if (!sync.canControl) " · centro travado por outro usuario" else "",
            )
            tuneToHz(target)
            // Only takes effect if the state is already ONLINE. Otherwise startAudio just logs and
            // returns.
            startAudio()
        }
    }

    /**
     * Conecta ao SpyServer em [host]:[port]. O primeiro Sync depois da conexão
     * sintoniza em [desiredHz] (se estiver na janela) e liga o áudio.
     */
    fun connect(host: String, port: Int, desiredHz: Long = 100_900_000L) {
        if (host.isBlank()) { appendLog("Informe o IP do SpyServer"); return }
        desiredFreqHz = desiredHz
        // Armed before the launch so that the first Sync after this connection triggers the
        // automatic tuning.
        autoListenPending = true
        _state.update { it.copy(connectionStatus = ConnectionStatus.CONNECTING) }
        appendLog("Conectando a $host:$port ...")

        scope.launch {
            client.connect(host, port)
                .onSuccess { info ->
                    val stage = SpyServerClient.computeDecimationStage(info, defaultBandwidthKhz)
                    // Ordem da largada: formato IQ → decimação → ganho digital → FFT → stream.
                    client.fftDecimation = 0
                    client.setIqFormat(SpyServerProtocol.SampleFormat.UINT8)
                    client.setDecimation(stage)
                    client.setDigitalGainAuto()
                    // Sets the AGC's starting point. Each new connection begins from the same
                    // offset, whatever the AGC left behind before.
                    fftDbOffset = FFT_START_OFFSET_DB
                    client.setFftDb(fftDbOffset, FFT_RANGE_DB)
                    // ONLINE antes do stream: o primeiro Sync lido pelo stream já pode sintonizar e ligar o áudio.
                    _state.update {
                        it.copy(
                            connectionStatus = ConnectionStatus.ONLINE,
                            deviceInfo = info,
                            bandwidthKhz = defaultBandwidthKhz,
                            decimationStage = stage,
                            statusMessage = "Conectado",
                        )
                    }
                    client.startStream()
                }
                .onFailure { e ->
                    _state.update { it.copy(connectionStatus = ConnectionStatus.OFFLINE) }
                    appendLog("Erro: ${e.message}")
                }
        }
    }

    fun disconnect() {
        // The flag drops before audio.stop, so the IQ collector stops writing to the player right
        // away.
        audioActive = false
        audio.stop()
        audioLevel = 0f
        scope.launch {
            client.stopStream()
            client.disconnect()
            _state.update {
                it.copy(
                    connectionStatus = ConnectionStatus.OFFLINE,
                    bytesPerSecond = 0,
                    statusMessage = "Desconectado",
                    audioEnabled = false,
                    fftCenterHz = 0L,
                    stereoActive = false,
                    signalPct = 0,
                )
            }
            // Clears the quality measurement. With lastSqFreqHz at 0, the next reading restarts
            // the EMA from the raw value.
            signalQualityEma = 0.0
            lastSqFreqHz = 0L
            demod.signalQuality = 0f
        }
    }

    /** Sintoniza para [hz] e recentra a FFT nessa frequência, desde que [hz]
     * esteja dentro da janela liberada pelo SpyServer no Sync. */
    fun tuneToHz(hz: Long) {
        val s = _state.value
        if (s.connectionStatus != ConnectionStatus.ONLINE) { appendLog("Conecte-se antes de sintonizar"); return }
        // The window is only enforced after a Sync has filled minTuneHz. While it is 0, any
        // frequency passes.
        if (s.minTuneHz > 0 && (hz < s.minTuneHz || hz > s.maxTuneHz)) {
            appendLog(
                "Fora da janela do SDR (%.1f–%.1f MHz)".format(
                    s.minTuneHz / 1e6, s.maxTuneHz / 1e6,
                ) +
                    if (!s.canControl) " · centro travado por outro usuario" else "",
            )
            return
        }
        scope.launch {
            client.setFrequency(hz)
            applyFftCenter(hz)
            // With audio on, the whole demodulator is reset. Otherwise only RDS is reset, so data
            // from the previous station does not carry over.
            if (audioActive) demod.reset() else demod.rds.reset()
            // Clears the RDS fields of the previous station in the same update that records the
            // new frequency.
            _state.update { it.copy(frequencyHz = hz, rdsPi = 0, rdsPs = "", rdsRt = "", rdsPty = -1) }
        }
    }

    private suspend fun applyFftCenter(hz: Long) {
        val s = _state.value
        // Clamps the FFT center to the window the server allows, and only once both limits are
        // known.
        val centered = if (s.minFftHz > 0 && s.maxFftHz > 0) {
            hz.coerceIn(s.minFftHz, s.maxFftHz)
        } else hz
        client.setFftFrequency(centered)
        // Atualiza o centro no estado sem esperar pelo próximo Sync.
        _state.update { it.copy(fftCenterHz = centered) }
    }

    fun tuneToMhz(mhz: Double) = tuneToHz((mhz * 1_000_000).toLong())

    /** Desloca a sintonia atual em [deltaHz]. */
    fun step(deltaHz: Long) = tuneToHz(_state.value.frequencyHz + deltaHz)

    /**
     * Troca a largura (bandwidth efetivo) com o stream rodando, sem fechar o
     * socket: muda o stage de decimação e reaplica o ganho digital automático.
     */
    fun setBandwidth(bandwidthKhz: Int) {
        val info = _state.value.deviceInfo ?: run { appendLog("Conecte-se antes de mudar o bandwidth"); return }
        if (_state.value.connectionStatus != ConnectionStatus.ONLINE) { appendLog("Conecte-se antes de mudar o bandwidth"); return }
        val stage = SpyServerClient.computeDecimationStage(info, bandwidthKhz)
        scope.launch {
            client.setDecimation(stage)
            client.setDigitalGainAuto()
            _state.update { it.copy(bandwidthKhz = bandwidthKhz, decimationStage = stage) }
            appendLog("Bandwidth $bandwidthKhz kHz (stage $stage)")
            if (audioActive) reconfigureAudio()
        }
    }

    fun setGain(index: Int) {
        val s = _state.value
        val info = s.deviceInfo ?: run { appendLog("Conecte-se antes de ajustar o ganho"); return }
        if (s.connectionStatus != ConnectionStatus.ONLINE) {
            appendLog("Conecte-se antes de ajustar o ganho"); return
        }
        if (!s.canControl) {
            appendLog("Ganho controlado por outro usuario (sem controle do SDR)")
            return
        }
        // The gain index is clamped to the range the device reports.
        val v = index.coerceIn(0, info.maximumGainIndex)
        scope.launch {
            client.setGain(v)
            _state.update { it.copy(gainIndex = v) }
        }
    }

    /**
     * AGC do FFT: mantém o pico dos bins (0–255) entre [AGC_TARGET_LOW] e
     * [AGC_SATURATED]. Saturou → recua [AGC_STEP_DB]; abaixo do alvo → avança
     * [AGC_STEP_DB]; no meio não mexe. No máximo um ajuste a cada
     * [AGC_INTERVAL_MS], limitado a [AGC_MIN_OFFSET_DB]..[AGC_MAX_OFFSET_DB].
     */
    @Volatile private var lastAgcAtMs: Long = 0L
    private fun observeFftForAgc() {
        scope.launch {
            client.fftFrames.collect { frame ->

                val bins = frame.bins
                if (bins.isEmpty()) return@collect
                val now = System.currentTimeMillis()
                // Rate limit: at most one adjustment every AGC_INTERVAL_MS. The timestamp is saved
                // even when the peak ends up in the dead band, so the next check also waits the
                // full interval.
                if (now - lastAgcAtMs < AGC_INTERVAL_MS) return@collect
                lastAgcAtMs = now
                var peak = 0
                for (b in bins) {
                    // FFT bins are unsigned bytes. Masking with 0xFF turns -1 into 255 instead of
                    // a negative number.
                    val v = b.toInt() and 0xFF
                    if (v > peak) peak = v
                }
                val newOffset = when {
                    // recua
                    peak >= AGC_SATURATED ->
                        fftDbOffset - AGC_STEP_DB
                    // banda morta: não mexe
                    peak >= AGC_TARGET_LOW ->
                        return@collect
                    // avança
                    else -> fftDbOffset + AGC_STEP_DB
                }.coerceIn(AGC_MIN_OFFSET_DB, AGC_MAX_OFFSET_DB)
                // If the clamp left the offset unchanged (already at a limit), no command is sent
                // to the server.
                if (newOffset == fftDbOffset) return@collect
                fftDbOffset = newOffset
                // A failed send only skips this adjustment. fftDbOffset keeps the new value and
                // collection goes on.
                runCatching { client.setFftDb(fftDbOffset, FFT_RANGE_DB) }
            }
        }
    }

    private companion object {

        const val AGC_SATURATED = 250
        const val FFT_RANGE_DB  = 92
        // Signal Quality

        const val SQ_NOISE_PERCENTILE = 0.20
        /** dB acima do piso de ruído que equivalem a 100%. */
        const val SQ_FULL_SCALE_DB = 60.0
        const val SQ_SMOOTH_ALPHA = 0.15

        /** Intervalo mínimo entre dois ajustes de AGC. */
        const val AGC_INTERVAL_MS = 700L

        /** Passo de cada ajuste do AGC, em dB. */
        const val AGC_STEP_DB = 2

        /** Borda inferior da banda morta do pico; abaixo dela o AGC avança. */
        const val AGC_TARGET_LOW = 200

        /** Offset máximo do AGC. */
        const val AGC_MAX_OFFSET_DB = 60

        /** Offset mínimo do AGC. */
        const val AGC_MIN_OFFSET_DB = -20

        /** Offset inicial do FFT. */
        const val FFT_START_OFFSET_DB = 12
    }

    // Offset atual do FFT em dB, ajustado pelo AGC.
    @Volatile private var fftDbOffset: Int = FFT_START_OFFSET_DB

    // Última frequência medida; mudou → a EMA recomeça da leitura crua.
    @Volatile private var lastSqFreqHz: Long = 0L
    @Volatile private var signalQualityEma: Double = 0.0
    private val sqHist = IntArray(256)

    /**
     * Qualidade do sinal no canal: média dos bins FFT dentro da banda do canal
     * acima do piso de ruído (percentil [SQ_NOISE_PERCENTILE] dos bins),
     * normalizada por [SQ_FULL_SCALE_DB] e suavizada por EMA ([SQ_SMOOTH_ALPHA]).
     */
    private fun observeFftForSignalQuality() {
        scope.launch {
            client.fftFrames.collect { frame ->
                val bins = frame.bins
                val s = _state.value
                if (bins.isEmpty() || s.fftSpanHz <= 0L) return@collect

                val n = bins.size
                // sqHist is shared across frames, so it must be cleared before every frame is
                // counted.
                sqHist.fill(0)
                for (b in bins) sqHist[b.toInt() and 0xFF]++
                val target = (n * SQ_NOISE_PERCENTILE).toInt().coerceAtLeast(1)
                var acc = 0; var noiseBin = 0
                // Walks the cumulative histogram. noiseBin becomes the lowest level at which at
                // least 20% of the bins sit at or below it.
                for (level in 0..255) {
                    acc += sqHist[level]
                    if (acc >= target) { noiseBin = level; break }
                }
                // Banda do canal (BW das Configurações) no mesmo eixo do gráfico.
                val bwHz = s.channelBandwidthKhz.coerceAtLeast(1) * 1000L
                val leftHz = s.frequencyHz - bwHz / 2L
                val rightHz = s.frequencyHz + bwHz / 2L
                // Maps a frequency to a bin index on the FFT axis: the offset from the left edge
                // (center minus half span), scaled by n/span. Example: n=1024, span 2,000,000 Hz,
                // center 100,000,000, freq 100,900,000 minus 100 kHz gives left edge 100,800,000,
                // and (800,000+1,000,000)*1024/2,000,000 = 921.
                val left = (((leftHz - s.fftCenterHz + s.fftSpanHz / 2L) * n) /
                    s.fftSpanHz).toInt().coerceIn(0, n - 1)
                val right = (((rightHz - s.fftCenterHz + s.fftSpanHz / 2L) * n) /
                    s.fftSpanHz).toInt().coerceIn(0, n - 1)
                // Swaps the ends if they come out reversed, so the loop below always runs over at
                // least one bin.
                val (from, to) = if (left <= right) left to right else right to left
                var sum = 0L
                for (i in from..to) sum += bins[i].toInt() and 0xFF
                val mean = sum.toDouble() / (to - from + 1)
                // Converts bin units (0..255 across FFT_RANGE_DB) to dB above the noise floor.
                // Example: mean 150, noise 50 gives 100*92/255 ≈ 36 dB, and 36/60 = 0.6, which is
                // 60%.
                val rawPct = (((mean - noiseBin) * FFT_RANGE_DB / 255.0)
                    .coerceAtLeast(0.0) / SQ_FULL_SCALE_DB).coerceIn(0.0, 1.0)
                signalQualityEma =
                    // mudou a frequência: recomeça da leitura crua
                    if (s.frequencyHz != lastSqFreqHz) rawPct
                    else signalQualityEma + SQ_SMOOTH_ALPHA * (rawPct - signalQualityEma)
                lastSqFreqHz = s.frequencyHz
                demod.signalQuality = signalQualityEma.toFloat()
                val newPct = (signalQualityEma * 100.0).toInt().coerceIn(0, 100)
                // Updates state only when the integer percent changes, which avoids emitting to
                // the UI on every frame.
                if (_state.value.signalPct != newPct) _state.update { it.copy(signalPct = newPct) }
            }
        }
    }

    /** Streaming de bins FFT, consumido pela UI. */
    val fftFrames: SharedFlow<FftFrame>
        get() = client.fftFrames

    fun clearLog() { _log.value = emptyList() }

    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log.asStateFlow()

    /** Bandwidth inicial em kHz, usado para o stage de decimação da conexão. */
    private val defaultBandwidthKhz = 200

    init {
        demod.rds.onUpdate = { d ->
            _state.update { it.copy(rdsPi = d.pi, rdsPs = d.ps, rdsRt = d.rt, rdsPty = d.pty) }
        }
        scope.launch {
            client.events.collect { handleEvent(it) }
        }
        observeFftForAgc()
        observeFftForSignalQuality()
        scope.launch {
            client.iqPackets.collect { packet ->
                if (!audioActive) return@collect
                val result = demod.process(packet) ?: return@collect
                audio.write(result.stereo, result.stereo.size)
                pcmTap?.invoke(result.mono, _state.value.audioSampleRate)
                updateAudioLevel(result.mono)
                // Writes state only when the stereo indicator changes.
                if (_state.value.stereoActive != result.stereoActive) {
                    _state.update { it.copy(stereoActive = result.stereoActive) }
                }
            }
        }
    }

    private fun appendLog(message: String) {
        val ts = timestamp()
        _log.update { current ->
            (current + "$ts  $message").takeLast(30)
        }
    }

    private fun timestamp(): String {
        val time = System.currentTimeMillis()
        val sec = (time / 1000) % 60
        val min = (time / 60_000) % 60
        // The hour is computed from epoch milliseconds, so it is UTC, not local time.
        val hour = (time / 3_600_000) % 24
        return "%02d:%02d:%02d".format(hour, min, sec)
    }
}
