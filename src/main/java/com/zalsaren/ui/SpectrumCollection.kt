package com.zalsaren.ui

import android.os.SystemClock

internal suspend fun MainActivity.collectSpectrum() {
    vm.fftFrames.collect { fft ->
        if (!fft.ready || fft.magnitudes.isEmpty()) return@collect
        val size = fft.magnitudes.size

        // Da média móvel inicializada com o piso do primeiro frame.
        if (avgBins == null || avgBins!!.size != size) {
            avgBins = FloatArray(size) { fft.floor }
        }
        val avg = avgBins!!

        val tl = FloatArray(size)
        for (i in 0 until size) {
            val v = fft.magnitudes[i]
            val a = avg[i]
            // Asymmetric smoothing: a bin rising above its average uses AVG_ATTACK, a falling one
            // AVG_RELEASE, so peaks register faster or slower than decay depending on those
            // constants.
            val s = if (v >= a) AVG_ATTACK else AVG_RELEASE
            avg[i] = s * v + (1f - s) * a
            tl[i] = avg[i]
        }
        // Piso médio SUAVIZADO: acompanha a média rápido quando o piso médio
        // sobe e devagar quando desce.
        val meanLin = fft.magnitudes.average().toFloat()
        // Rises are taken at once; falls are blended, e.g. FLOOR_SMOOTH 0.1, floorAvg 10, meanLin
        // 0 gives 9.
        floorAvg = if (meanLin > floorAvg) meanLin else FLOOR_SMOOTH * meanLin + (1f - FLOOR_SMOOTH) * floorAvg
        // Backgrounds (sem efeito visual).
        cfarBg = RfAlgorithms.estimateNoise(fft.magnitudes)
        otsuThr = RfAlgorithms.estimateNoiseFloorOtsu(fft.magnitudes).second

        // Auto-ajuste da ESCALA: dois pisos para manter estável (média − 10) e
        // rápido em notch/mudança de banda.
        //   fastFloor → pico do frame (snap imediato);
        //   slowFloor → média móvel do fastFloor (acompanha de imediato em wideband).
        // vRef usa o mínimo dos dois.
        if (autoScale) {
            var scPk = -1e30f
            for (v in fft.magnitudes) if (v > scPk) scPk = v
            val scSorted = fft.magnitudes.sortedDescending()
            // Top 30% of bins, clamped to at least 1 and at most size; with 1024 bins that is 307.
            val scK = (size * 0.30f).toInt().coerceAtLeast(1).coerceAtMost(size)
            var scHigh = 0f
            for (i in 0 until scK) scHigh += scSorted[i]
            val isWideband = scHigh / scK - fft.floor >= RfAlgorithms.T_WIDEBAND
            // fastFloor only ever rises to the frame peak here; a negative value means not yet
            // set, so the first frame seeds it.
            if (fastFloor < 0f || scPk > fastFloor) fastFloor = scPk
            // In wideband or when unset slowFloor snaps to fastFloor; otherwise it blends toward
            // it by WB_FLOOR_SMOOTH.
            slowFloor = if (isWideband || slowFloor < 0f) fastFloor
                        else WB_FLOOR_SMOOTH * fastFloor + (1f - WB_FLOOR_SMOOTH) * slowFloor
            val vRef = minOf(fastFloor, slowFloor)
            // The scale ceiling sits 10 below the lower of the two references, rounded to a whole
            // value.
            b.waterfall.floorMax = Math.round(vRef - 10f).toFloat()

            // Nível de ruído do tile (média do terço inferior).
            val noiseMean = scSorted.drop((size * 0.7f).toInt()).average().toFloat()
            // Piso do HISTOGRAMA (modo clássico): modal, estável, sem cauda de sinais.
            var hiBin = 150
            // Assumes at least 211 bins; fewer throws an index error. hiBin stays 150 if no bin in
            // 30..210 exceeds floor + 6.
            for (i in 30..210) if (fft.magnitudes[i] > fft.floor + 6f) { hiBin = i; break }
            val mbBins = 28
            // Splits 40..hiBin into 28 slices, each at least 3 bins wide; with hiBin 150 that is
            // 110/28 = 3.
            val mbW = ((hiBin - 40) / mbBins).coerceAtLeast(3)
            var mbBestBin = -1; var mbBestCount = -1
            for (b in 0 until mbBins) {
                val bStart = 40 + b * mbW
                val bEnd = (bStart + mbW).coerceAtMost(hiBin)
                // Slices starting at or past hiBin are empty and skipped, since the minimum width
                // can push later slices beyond it.
                if (bStart >= bEnd) continue
                var cnt = 0
                for (i in bStart until bEnd) if (fft.magnitudes[i] <= fft.floor + 6f) cnt++
                if (cnt > mbBestCount) { mbBestCount = cnt; mbBestBin = b }
            }
            val modalFloor = if (mbBestBin >= 0) {
                val mbS = 40 + mbBestBin * mbW
                var mbSum = 0f; var mbN = 0
                for (i in mbS until (mbS + mbW).coerceAtMost(hiBin))
                    if (fft.magnitudes[i] <= fft.floor + 6f) { mbSum += fft.magnitudes[i]; mbN++ }
                // If the chosen slice has no quiet bins, the noise mean stands in for the modal
                // floor.
                if (mbN > 0) mbSum / mbN else noiseMean
            } else noiseMean
            val histVref = minOf(modalFloor, noiseMean)
            // A negative modeHistRef means unset, so the first value is taken directly before
            // smoothing starts.
            modeHistRef = if (modeHistRef < 0f) histVref
                          else SC_STATIC_SMOOTH * histVref + (1f - SC_STATIC_SMOOTH) * modeHistRef

            // Confiança da decisão do histograma, atualizada no máximo a cada HIST_MIN_INTERVAL_MS.
            if (SystemClock.elapsedRealtime() - lastHistUpdate > HIST_MIN_INTERVAL_MS) {
                // The clock is read again rather than reused, so the next interval starts from
                // this moment.
                lastHistUpdate = SystemClock.elapsedRealtime()
                val cls = RfAlgorithms.classifyEnv(
                    fft.magnitudes, nBins = 64, qBins = 16, tWide = RfAlgorithms.T_WIDEBAND)
                // Aplica a classificação automaticamente.
                RfAlgorithms.applyClass(cls)
                // Trend: média móvel do afastamento da confiança em relação a 0,5
                val conf = cls.conf
                histConfTrend = histConfTrend * 0.8f + Math.abs(conf - 0.5f) * 0.2f
                // The window is shared, so the append, trim to 60 entries and variance are done
                // under its lock.
                histConfVar = synchronized(histConfWin) {
                    histConfWin.addLast(conf)
                    if (histConfWin.size > 60) histConfWin.removeFirst()
                    val mean = histConfWin.average().toFloat()
                    histConfWin.map { (it - mean) * (it - mean) }.average().toFloat()
                }
                // ≥30 leituras no intervalo [15%, 85%]
                var cnt = 0
                synchronized(histConfWin) {
                    for (c in histConfWin) if (c in 0.15f..0.85f) cnt++
                    if (cnt >= 30) {
                        val ah = histConfWin.average().toFloat()
                        // Only with 30 or more mid-range readings; e.g. mean 0.5 gives 64 - 24 =
                        // 40 as the target, blended about 20% per update and kept within 10..64.
                        histNBlend = (histNBlend * 0.799f + 0.201f * (64 - (ah * 48).toInt().coerceIn(8, 56))).coerceIn(10f, 64f)
                        histQBlend = (histQBlend * 0.799f + 0.201f * (16 - (ah * 12).toInt().coerceIn(4, 14))).coerceIn(3.5f, 16f)
                    }
                }
                // Threshold: fração recente de ambientes estáticos
                histStaticBlend = histStaticBlend * 0.9f + 0.1f * (if (cls.kind == RfAlgorithms.EnvKind.STATIC) 1f else 0f)
                // Hold: média móvel da confiança para evitar oscilação
                histConfHold = histConfHold * 0.8f + conf * 0.2f
                // Debounce: limpa a janela quando a variância colapsa (ambiente estabilizou)
                if (histConfVar < 0.01f) { histConfWin.clear() }
            }
        }

        // Without a bitmap the frame still updates all averages but draws nothing.
        val bitmap = waterfallBmp ?: return@collect
        val pixels = fft.normalized
        // A full-size buffer replaces the whole image; otherwise only the bottom row is written,
        // clipped to the bitmap width.
        if (pixels.size == size * height) {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        } else {
            bitmap.setPixels(pixels, 0, size, 0, height - 1, size.coerceAtMost(width), 1)
        }
        b.waterfall.setBitmap(bitmap)
    }
}
