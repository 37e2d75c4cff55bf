package com.zalsaren.network

import com.zalsaren.model.DeviceInfo
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Cliente TCP/SpyServer.
 *
 * Responsabilidades:
 *  - Conectar e efetuar o handshake (DEVICE_INFO recebido
 *    após o envio do hello).
 *  - Reconstruir mensagens TCP e emiti-las como pacotes IQ / quadros FFT.
 *  - Reconexão automática com backoff exponencial (até 3 tentativas, 1s/2s/4s).
 *  - Estatísticas de vazão.
 */
class SpyServerClient(private val scope: CoroutineScope) {

    /**
     * `tryEmit` never suspends the read loop. When collectors fall more than 64 packets behind,
     * new packets are dropped.
     */
    private val _iqPackets = MutableSharedFlow<IQPacket>(extraBufferCapacity = 64)
    val iqPackets: SharedFlow<IQPacket> = _iqPackets

    /** Quadros FFT do SpyServer. */
    private val _fftFrames = MutableSharedFlow<FftFrame>(extraBufferCapacity = 8)
    val fftFrames: SharedFlow<FftFrame> = _fftFrames

    /**
     * Events use `tryEmit` as well. Beyond 128 pending events, new ones are lost.
     */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 128)
    val events: SharedFlow<Event> = _events

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    var deviceInfo: DeviceInfo? = null
        private set

    private var socket: Socket? = null
    private var output: DataOutputStream? = null
    private var parser: SpyServerParser? = null

    private var readJob: Job? = null
    private var statsJob: Job? = null

    // Estatísticas
    private val bytesAccumulator = AtomicLong()
    @Volatile private var packetsTotal = 0L

    private var lastHost = ""
    private var lastPort = 5555
    @Volatile private var streaming = false
    @Volatile private var iqFormat = SpyServerProtocol.SampleFormat.UINT8
    // Decimação e frequências pedidas, reaplicadas na reconexão (-1/0 = nunca enviadas).
    @Volatile private var iqDecimation = -1
    @Volatile private var iqFrequency = 0L
    @Volatile private var fftFrequency = 0L

    /**
     * Estágio de decimação dos quadros FFT enviado ao servidor.
     * Mantido entre reconexões.
     */
    @Volatile var fftDecimation: Int = 0

    /** Conecta e executa o handshake até receber DEVICE_INFO. */
    suspend fun connect(host: String, port: Int): Result<DeviceInfo> = withContext(Dispatchers.IO) {
        try {
            lastHost = host
            lastPort = port
            openSocketAndHandshake(host, port)
            val info = deviceInfo ?: error("DEVICE_INFO nao recebido")
            _connected.value = true
            emit(Event.DeviceReady(info))
            Result.success(info)
        } catch (e: Throwable) {
            // This closes any socket that was partly opened before the handshake failed.
            cleanup()
            _connected.value = false
            emit(Event.Log("Falha ao conectar: ${e.message}"))
            Result.failure(e)
        }
    }

    /** Abre o socket, envia o hello e lê mensagens até DEVICE_INFO. */
    private suspend fun openSocketAndHandshake(host: String, port: Int) {
        val s = Socket()
        s.tcpNoDelay = true
        // The connect attempt gives up after 8 s.
        s.connect(InetSocketAddress(host, port), 8000)
        // Reads fail after 15 s of silence. During streaming, that failure ends the read loop and
        // starts reconnection.
        s.soTimeout = 15000
        socket = s
        output = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
        val p = SpyServerParser(s.getInputStream())
        parser = p

        emit(Event.Log("TCP conectado a $host:$port"))

        // O hello é enviado antes de aguardar DEVICE_INFO.
        sayHello()

        // Aguarda DEVICE_INFO (pode chegar precedido de CLIENT_SYNC), lendo no máximo 32 mensagens.
        var gotInfo = false
        var attempts = 0
        // At most 32 messages are read while waiting for DEVICE_INFO, so a server that never sends
        // it causes an error instead of an endless wait.
        while (!gotInfo && attempts < 32) {
            attempts++
            val header = p.readHeader()
            val body = p.readBody(header)
            when (header.messageType) {
                SpyServerProtocol.MessageType.DEVICE_INFO -> {
                    deviceInfo = p.parseDeviceInfo(body)
                    emit(Event.Log("DEVICE_INFO: ${deviceInfo!!.deviceName}"))
                    gotInfo = true
                }
                SpyServerProtocol.MessageType.CLIENT_SYNC -> {
                    // Ignorado aqui.
                    emit(Event.Log("CLIENT_SYNC recebido"))
                }
                else -> emit(Event.Log("Msg tipo ${header.messageType} (${body.size}B)"))
            }
        }
        if (!gotInfo) error("Servidor nao enviou DEVICE_INFO")
    }

    /** Envia a mensagem de hello (versão do protocolo + nome "ZalsaRen"). */
    private fun sayHello() {
        val name = SpyServerProtocol.CLIENT_ID.toByteArray(Charsets.UTF_8)
        // The body is a 4-byte little-endian protocol value followed by the UTF-8 name.
        val body = ByteBuffer.allocate(4 + name.size).order(ByteOrder.LITTLE_ENDIAN)
        body.putInt(SpyServerProtocol.PROTOCOL_VERSION)
        body.put(name)
        sendCommand(SpyServerProtocol.Command.HELLO, body.array())
    }

    // ====================================================================
    // Configuração
    // ====================================================================

    suspend fun setIqFormat(format: Int) = withContext(Dispatchers.IO) {
        iqFormat = format
        setSetting(SpyServerProtocol.Setting.IQ_FORMAT, format)
        emit(Event.Log("IQ_FORMAT = $format"))
    }

    suspend fun setDecimation(stage: Int) = withContext(Dispatchers.IO) {
        iqDecimation = stage
        setSetting(SpyServerProtocol.Setting.IQ_DECIMATION, stage)
        emit(Event.Log("IQ_DECIMATION = stage $stage"))
    }

    suspend fun setFrequency(hz: Long) = withContext(Dispatchers.IO) {
        // The frequency is sent as a 32-bit setting value.
        iqFrequency = hz
        setSetting(SpyServerProtocol.Setting.IQ_FREQUENCY, hz.toInt())
        emit(Event.Log("IQ_FREQUENCY = $hz Hz"))
    }

    suspend fun setDigitalGainAuto() = withContext(Dispatchers.IO) {
        setSetting(SpyServerProtocol.Setting.IQ_DIGITAL_GAIN, -1) // -1 => AUTO
        emit(Event.Log("IQ_DIGITAL_GAIN = auto"))
    }

    suspend fun setGain(index: Int) = withContext(Dispatchers.IO) {
        setSetting(SpyServerProtocol.Setting.GAIN, index)
        emit(Event.Log("GAIN = $index"))
    }

    /** Inicia o streaming IQ + FFT. */
    suspend fun startStream() = withContext(Dispatchers.IO) {
        applyStreamSettings()
        setSetting(SpyServerProtocol.Setting.STREAMING_ENABLED, 1) // streaming habilitado
        streaming = true
        startReadLoop()
        startStatsLoop()
        emit(Event.Log("Stream IQ+FFT iniciado"))
    }

    /** Envia a configuração do stream (modo, FFT e decimação FFT atual). */
    private fun applyStreamSettings() {
        setSetting(SpyServerProtocol.Setting.STREAMING_MODE, SpyServerProtocol.StreamMode.FFT_IQ) // modo de streaming IQ+FFT
        setSetting(SpyServerProtocol.Setting.FFT_FORMAT, SpyServerProtocol.SampleFormat.UINT8)
        setSetting(SpyServerProtocol.Setting.FFT_DISPLAY_PIXELS, SpyServerProtocol.FFT_DISPLAY_PIXELS)
        setSetting(SpyServerProtocol.Setting.FFT_DB_OFFSET, 0)
        setSetting(SpyServerProtocol.Setting.FFT_DB_RANGE, 80)
        // Because `fftDecimation` is resent on every stream start and reconnect, a value set at
        // runtime survives reconnection.
        setSetting(SpyServerProtocol.Setting.FFT_DECIMATION, fftDecimation)
    }

    /** Ajusta o offset e o range dB da FFT. */
    suspend fun setFftDb(offsetDb: Int, rangeDb: Int) = withContext(Dispatchers.IO) {
        setSetting(SpyServerProtocol.Setting.FFT_DB_OFFSET, offsetDb)
        setSetting(SpyServerProtocol.Setting.FFT_DB_RANGE, rangeDb)
    }

    /** Ajusta a frequência da FFT. */
    suspend fun setFftFrequency(hz: Long) = withContext(Dispatchers.IO) {
        fftFrequency = hz
        setSetting(SpyServerProtocol.Setting.FFT_FREQUENCY, hz.toInt())
    }

    /**
     * Ajusta a decimation de FFT em runtime. Mantém o valor para próximas
     * reconexões.
     */
    suspend fun setFftDecimation(stage: Int) = withContext(Dispatchers.IO) {
        fftDecimation = stage
        setSetting(SpyServerProtocol.Setting.FFT_DECIMATION, stage)
    }

    /** Para o streaming. */
    suspend fun stopStream() = withContext(Dispatchers.IO) {
        // This is cleared first so the read and stats loops exit on their next check.
        streaming = false
        // Any failure here is ignored, so stopping still completes and logs when the socket is
        // already gone.
        runCatching {
            setSetting(SpyServerProtocol.Setting.STREAMING_ENABLED, 0)
        }
        emit(Event.Log("Stream parado"))
    }

    /** Encerra a conexão. */
    fun disconnect() {
        streaming = false
        readJob?.cancel()
        statsJob?.cancel()
        cleanup()
        _connected.value = false
        emit(Event.Log("Desconectado"))
    }

    // ====================================================================
    // Loop de leitura e reconexão
    // ====================================================================

    private fun startReadLoop() {
        // Any previous read loop is cancelled, and the new one starts only once it has ended (after
        // the message it may be blocked on), so that two loops never consume the same stream.
        val previous = readJob
        previous?.cancel()
        readJob = scope.launch(Dispatchers.IO) {
            previous?.join()
            try {
                readMessages()
            } catch (e: Throwable) {
                // `disconnect` and `stopStream` clear `streaming` before the socket closes. The
                // read error caused by that close therefore ends the job without a reconnect.
                if (streaming) {
                    emit(Event.ConnectionLost(e.message ?: "erro de leitura"))
                    attemptReconnect()
                }
            }
        }
    }

    private suspend fun readMessages() {
        // Without a parser, such as after cleanup, the loop does not run.
        val p = parser ?: return
        while (currentCoroutineContext().isActive && streaming) {
            val header = p.readHeader()
            val body = p.readBody(header)
            when {
                p.isIQMessage(header.messageType) -> {
                    // Each IQ message adds 20 bytes on top of its body to the throughput count.
                    bytesAccumulator.addAndGet(body.size + SpyServerProtocol.MESSAGE_HEADER_SIZE.toLong())
                    packetsTotal++
                    _iqPackets.tryEmit(p.toIQPacket(header, body))
                }
                p.isFftMessage(header.messageType) -> {
                    _fftFrames.tryEmit(FftFrame(body))
                }
                header.messageType == SpyServerProtocol.MessageType.CLIENT_SYNC -> {
                    runCatching { p.parseClientSync(body) }.onSuccess {
                        emit(Event.Sync(it))
                    }
                }
                // Demais mensagens são ignoradas no streaming.
            }
        }
    }

    private fun startStatsLoop() {
        statsJob?.cancel()
        statsJob = scope.launch(Dispatchers.IO) {
            while (scope.isActive && streaming) {
                delay(1000)
                // The counter is reset every tick, so the value is the number of bytes read during
                // roughly the last second.
                val bytesPerSecond = bytesAccumulator.getAndSet(0).toInt()
                emit(Event.Throughput(bytesPerSecond, packetsTotal))
            }
        }
    }

    /** Reconexão automática: até 3 tentativas com backoff 1s/2s/4s. */
    private suspend fun attemptReconnect() {
        // The broken socket and parser are dropped before retrying. A stale `output` would
        // otherwise accept commands.
        cleanup()
        _connected.value = false
        // The wait doubles after each failure, giving 1s, 2s and 4s before attempts 1, 2 and 3.
        var delayMs = 1000L
        for (attempt in 1..3) {
            emit(Event.Reconnecting(attempt))
            delay(delayMs)
            try {
                openSocketAndHandshake(lastHost, lastPort)
                // Reaplica a configuração do stream na nova conexão.
                setSetting(SpyServerProtocol.Setting.IQ_FORMAT, iqFormat)
                if (iqDecimation >= 0) setSetting(SpyServerProtocol.Setting.IQ_DECIMATION, iqDecimation)
                if (iqFrequency > 0) setSetting(SpyServerProtocol.Setting.IQ_FREQUENCY, iqFrequency.toInt())
                if (fftFrequency > 0) setSetting(SpyServerProtocol.Setting.FFT_FREQUENCY, fftFrequency.toInt())
                // This must be true before the loops start, because both loop conditions test
                // `streaming`.
                streaming = true
                applyStreamSettings()
                setSetting(SpyServerProtocol.Setting.STREAMING_ENABLED, 1)
                _connected.value = true
                emit(Event.Reconnected)
                startReadLoop()
                startStatsLoop()
                return
            } catch (e: Throwable) {
                emit(Event.Log("Reconexao $attempt falhou: ${e.message}"))
                // Closes the socket this attempt may have opened before the handshake failed.
                cleanup()
                delayMs *= 2
            }
        }
        emit(Event.ConnectionLost("Reconexao esgotada (3 tentativas)"))
    }

    // ====================================================================
    // Envio de comandos
    // ====================================================================

    private fun setSetting(settingCode: Int, value: Int) {
        // Every setting is sent as two little-endian 32-bit integers, the code followed by the
        // value, inside command type 2.
        val body = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        body.putInt(settingCode)
        body.putInt(value)
        sendCommand(SpyServerProtocol.Command.SET_SETTING, body.array())
    }

    /**
     * Commands can come from several coroutines. Locking keeps each header and its body together
     * on the stream.
     */
    @Synchronized
    private fun sendCommand(commandType: Int, body: ByteArray) {
        val out = output ?: error("Socket nao conectado")
        val header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        header.putInt(commandType)
        header.putInt(body.size)
        out.write(header.array())
        // An empty body sends only the 8-byte header.
        if (body.isNotEmpty()) out.write(body)
        // The output is buffered, so without this flush the command could stay unsent.
        out.flush()
    }

    // ====================================================================
    // Auxiliares
    // ====================================================================

    private fun cleanup() {
        runCatching { output?.close() }
        runCatching { socket?.close() }
        output = null
        socket = null
        parser = null
    }

    private fun emit(event: Event) {
        _events.tryEmit(event)
    }

    // ====================================================================
    // Modelo de eventos
    // ====================================================================

    sealed interface Event {
        data class Log(val message: String) : Event
        data class DeviceReady(val info: DeviceInfo) : Event
        data class Sync(val sync: ClientSync) : Event
        data class Throughput(val bytesPerSecond: Int, val packetsTotal: Long) : Event
        data class Reconnecting(val attempt: Int) : Event
        object Reconnected : Event
        data class ConnectionLost(val reason: String) : Event
    }

    companion object {
        /**
         * Escolhe o decimation stage do servidor que melhor se ajusta ao `bandwidthKhz`
         * pedido pelo usuário.
         * Critério: maior stage N tal que `sampleRateForStage(N) >= bandwidthKhz*1000`.
         */
        fun computeDecimationStage(info: DeviceInfo, bandwidthKhz: Int): Int {
            val wantedHz = bandwidthKhz * 1000L
            // Stages run from 0 to count - 1; a stage count of zero or less falls back to 8 stages.
            val maxStage = (info.decimationStageCount.takeIf { it > 0 } ?: 8) - 1
            // A negative minimum is treated as stage 0.
            val minStage = info.minimumIQDecimation.coerceAtLeast(0)
            var best = minStage
            for (n in minStage..maxStage) {
                // Stages are scanned upward and the scan stops at the first one whose rate drops
                // below the wanted rate, so `best` is the last stage that still covers the
                // bandwidth. For example, with rates of 2 MHz, 1 MHz and 500 kHz for stages 0 to 2
                // and a request of 600 kHz, stage 1 is chosen.
                if (info.sampleRateForStage(n) >= wantedHz) best = n else break
            }
            return best.coerceIn(minStage, maxStage)
        }
    }
}
