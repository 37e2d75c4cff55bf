package com.zalsaren.rec

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.IntentCompat
import com.zalsaren.radio.Radio
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Grava o que a tela mostra junto com o áudio demodulado do rádio num MP4 em
 * Movies/ZalsaRen. A tela vem do MediaProjection que o usuário autorizou (botão
 * REC, resultado repassado em [EXTRA_RESULT_CODE]/[EXTRA_DATA]); o parar
 * (stopService) encerra, salva e publica o nome em [lastSaved].
 */
class RecService : Service() {

    private var rec: Recorder? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start while recording is ignored.
        if (rec != null) return START_NOT_STICKY
        try {
            val nm = getSystemService(NotificationManager::class.java)
            if (Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "Gravação", NotificationManager.IMPORTANCE_LOW))
            }
            val n = NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Gravando tela e rádio")
                .setOngoing(true)
                .build()
            // O tipo mediaProjection exige o primeiro plano antes de pegar a projeção.
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            else startForeground(NOTIFICATION_ID, n)
            // Result code and data come from the user's screen-capture consent; without them the
            // start fails.
            val data = intent?.let { IntentCompat.getParcelableExtra(it, EXTRA_DATA, Intent::class.java) }
            val projection = data?.let {
                getSystemService(MediaProjectionManager::class.java)
                    .getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), it)
            } ?: throw IllegalStateException("captura de tela não autorizada")
            rec = Recorder(this, projection).also { it.start() }
            // Set only after the recorder has started.
            _recording.value = true
        } catch (e: Exception) {
            rec?.let { r -> rec = null; runCatching { r.finish() } }
            // A failure is published as "ERRO: …" and the service stops itself.
            lastSaved.value = "ERRO: ${e.message ?: e}"
            _recording.value = false
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // Cleared first so a later start can create a new recorder.
        val r = rec
        rec = null
        // Fechar codificadores e arquivo leva um instante: fora da thread principal.
        if (r != null) thread(name = "rec-finish") {
            // MutableStateFlow accepts this write from a background thread.
            lastSaved.value = try { r.finish() } catch (e: Exception) { "ERRO: ${e.message ?: e}" }
            _recording.value = false
        }
        super.onDestroy()
    }

    /** Captura + codificação + gravação de uma sessão de REC. */
    private class Recorder(private val ctx: Context, private val projection: MediaProjection) {
        /**
         * Timestamp to the second.
         */
        val name = "ZalsaRen_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".mp4"
        private var uri: Uri? = null
        private var pfd: ParcelFileDescriptor? = null
        private var muxer: MediaMuxer? = null
        private var video: MediaCodec? = null
        private var audio: MediaCodec? = null
        private var display: VirtualDisplay? = null
        private var onStop: MediaProjection.Callback? = null
        private val threads = ArrayList<Thread>()
        private val pcm = ArrayBlockingQueue<ShortArray>(64)
        private val lock = Object()
        private var videoTrack = -1
        private var audioTrack = -1
        private var muxing = false
        @Volatile private var running = true
        @Volatile private var error: Exception? = null

        fun start() {
            // RELATIVE_PATH/IS_PENDING do MediaStore só existem a partir do Android 10.
            if (Build.VERSION.SDK_INT < 29) throw IllegalStateException("gravação requer Android 10 ou mais novo")
            val resolver = ctx.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/ZalsaRen")
                // IS_PENDING 1 keeps the file hidden from other apps until finish clears it.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val u = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("MediaStore recusou o arquivo")
            uri = u
            val fd = resolver.openFileDescriptor(u, "rw") ?: throw IllegalStateException("arquivo inacessível")
            pfd = fd
            muxer = MediaMuxer(fd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            val v = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { video = it }
            val dm = ctx.resources.displayMetrics
            val caps = v.codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities
            var w = dm.widthPixels
            var h = dm.heightPixels
            // Reduz a resolução até o codificador aceitar (múltiplos de 16).
            while (w > 160 && h > 160 && !caps.isSizeSupported(w / 16 * 16, h / 16 * 16)) { w = w * 3 / 4; h = h * 3 / 4 }
            w = w / 16 * 16
            h = h / 16 * 16
            v.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                // 4 Mbit/s at 30 fps, with a key frame every second.
                setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The input surface must be created between configure and start.
            val surface = v.createInputSurface()
            v.start()

            val a = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).also { audio = it }
            // Mono AAC-LC at the fixed AUDIO_RATE; all PCM is resampled to it.
            a.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AUDIO_RATE, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            a.start()

            // Encerrada pelo sistema (ou pelo usuário na barra de status): para e salva.
            val cb = object : MediaProjection.Callback() {
                override fun onStop() { ctx.stopService(Intent(ctx, RecService::class.java)) }
            }
            onStop = cb
            // The callback is registered before createVirtualDisplay, which newer Android versions
            // require.
            projection.registerCallback(cb, Handler(Looper.getMainLooper()))
            display = projection.createVirtualDisplay(
                "ZalsaRen REC", w, h, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null,
            )
            // O tap roda na coroutine do IQ e não pode bloquear: offer descarta se a fila encher.
            Radio.engine.pcmTap = { samples, rate -> pcm.offer(toAudioRate(samples, rate)) }
            // Drains until end of stream, which only arrives after finish signals it.
            threads += thread(name = "rec-video") { guard { while (!drain(v, true)) Unit } }
            threads += thread(name = "rec-audio") { guard { feedAudio(a) } }
        }

        /** Encerra a gravação e devolve o nome do arquivo salvo; lança em falha (o arquivo é descartado). */
        fun finish(): String {
            // The order matters. running = false ends the waits in write and feedAudio, the tap
            // stops new PCM, releasing the display stops frames, and the end-of-stream signal lets
            // the video thread finish.
            running = false
            Radio.engine.pcmTap = null
            runCatching { display?.release() }
            runCatching { video?.signalEndOfInputStream() }
            // Codecs are released only after their threads have ended or 5 s have passed.
            threads.forEach { it.join(5000) }
            runCatching { video?.release() }
            runCatching { audio?.release() }
            // Sem nenhuma amostra o muxer nunca começou e stop() lança.
            val stopped = runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            runCatching { pfd?.close() }
            // Sem o callback, o stop daqui não derruba uma gravação nova.
            onStop?.let { projection.unregisterCallback(it) }
            runCatching { projection.stop() }
            val u = uri
            // An encoder-thread error takes precedence over the muxer stop error.
            val err = error ?: stopped.exceptionOrNull()
            if (err != null || u == null) {
                // A failed recording is deleted instead of left pending.
                u?.let { ctx.contentResolver.delete(it, null, null) }
                throw err ?: IllegalStateException("nada gravado")
            }
            // Clearing IS_PENDING makes the file visible to other apps.
            ctx.contentResolver.update(u, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
            return name
        }

        /** Falha numa thread de codificação: guarda o erro e para o serviço, que publica o ERRO. */
        private fun guard(block: () -> Unit) {
            try {
                block()
            } catch (e: Exception) {
                // Only the first error is kept.
                if (error == null) error = e
                running = false
                // stopService leads to onDestroy, which calls finish and publishes the error.
                ctx.stopService(Intent(ctx, RecService::class.java))
            }
        }

        /**
         * Alimenta o AAC com o PCM do rádio; sem áudio chegando entram 100 ms de silêncio por
         * vez, para o som seguir o relógio do vídeo. Os tempos contam amostras desde o início.
         */
        private fun feedAudio(a: MediaCodec) {
            // Timestamps start at the clock, then advance by samples: 48,000 queued samples = 1 s.
            val t0Us = System.nanoTime() / 1000
            var queued = 0L
            var pending = ShortArray(0)
            var off = 0
            var eos = false
            while (true) {
                if (!eos) {
                    val idx = a.dequeueInputBuffer(10_000)
                    if (idx >= 0) {
                        // Refills only while running. Once stopped, the rest of pending is still
                        // queued, then an empty end-of-stream buffer.
                        if (off >= pending.size && running) {
                            // A poll timeout inserts 4,800 zero samples, 100 ms.
                            pending = pcm.poll(100, TimeUnit.MILLISECONDS) ?: ShortArray(AUDIO_RATE / 10)
                            off = 0
                        }
                        val pts = t0Us + queued * 1_000_000L / AUDIO_RATE
                        if (off >= pending.size) {
                            a.queueInputBuffer(idx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            eos = true
                        } else {
                            val buf = a.getInputBuffer(idx)!!
                            buf.clear()
                            // n is capped by the input buffer; the rest of pending goes into the
                            // next buffer.
                            val n = minOf(pending.size - off, buf.remaining() / 2)
                            // PCM input to the codec uses native byte order.
                            buf.order(ByteOrder.nativeOrder()).asShortBuffer().put(pending, off, n)
                            a.queueInputBuffer(idx, 0, n * 2, pts, 0)
                            off += n
                            queued += n
                        }
                    }
                }
                // Draining after every input keeps the codec from stalling on full output buffers.
                if (drain(a, false)) return
            }
        }

        /** Passa ao muxer o que o codificador já entregou; true no fim do fluxo. */
        private fun drain(codec: MediaCodec, isVideo: Boolean): Boolean {
            val info = MediaCodec.BufferInfo()
            while (true) {
                val idx = codec.dequeueOutputBuffer(info, 10_000)
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) addTrack(isVideo, codec.outputFormat)
                // Format-changed and try-again codes are negative, so the caller loops back.
                if (idx < 0) return false
                // Codec-config buffers are not written as samples; the format passed to addTrack
                // already holds that data.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                    write(isVideo, codec.getOutputBuffer(idx)!!, info)
                }
                codec.releaseOutputBuffer(idx, false)
                // The end-of-stream buffer is released first, then the loop ends.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
            }
        }

        /**
         * Called from either encoder thread; the lock orders the track adds and the start.
         */
        private fun addTrack(isVideo: Boolean, format: MediaFormat) = synchronized(lock) {
            val m = muxer!!
            if (isVideo) videoTrack = m.addTrack(format) else audioTrack = m.addTrack(format)
            // O muxer só começa com as duas trilhas.
            if (videoTrack >= 0 && audioTrack >= 0) {
                // MediaMuxer accepts no tracks after start, so it waits for both.
                m.start()
                muxing = true
                lock.notifyAll()
            }
        }

        private fun write(isVideo: Boolean, buf: ByteBuffer, info: MediaCodec.BufferInfo) = synchronized(lock) {
            // A trilha que chega primeiro espera a outra; parada antes disso, a amostra é descartada.
            while (!muxing && running) lock.wait(100)
            if (muxing) muxer!!.writeSampleData(if (isVideo) videoTrack else audioTrack, buf, info)
        }

        /** Reamostragem simples (amostra mais próxima) para a taxa fixa do AAC; copia, pois o demodulador reusa o buffer. */
        private fun toAudioRate(samples: ShortArray, rate: Int): ShortArray =
            if (rate <= 0 || rate == AUDIO_RATE) samples.copyOf()
            else ShortArray((samples.size.toLong() * AUDIO_RATE / rate).toInt()) { samples[(it.toLong() * rate / AUDIO_RATE).toInt()] }
    }

    companion object {
        /**
         * Mutable only inside the service; exposed read-only as recording.
         */
        private val _recording = MutableStateFlow(false)
        val recording: StateFlow<Boolean> = _recording

        /** Nome do arquivo salvo em Movies/ZalsaRen, ou mensagem "ERRO: …"; a tela volta a null depois de mostrar. */
        val lastSaved = MutableStateFlow<String?>(null)

        const val EXTRA_RESULT_CODE = "result_code"
        const val EXTRA_DATA = "data"

        private const val CHANNEL = "rec"
        private const val NOTIFICATION_ID = 2
        /**
         * Shared by the AAC encoder, the timestamps and the resampling.
         */
        private const val AUDIO_RATE = 48_000
    }
}
