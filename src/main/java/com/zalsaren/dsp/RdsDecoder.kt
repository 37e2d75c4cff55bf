package com.zalsaren.dsp

import android.util.Log
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decodificador RDS (Radio Data System) em Kotlin puro — sem libs externas.
 *
 * A subportadora RDS fica a 57 kHz. Para extraí-la:
 *   disc -> mixer com oscilador local de 57 kHz
 *        -> FIR passa-baixa + decimação (duas etapas) -> PLL de portadora
 *        -> meios-símbolos BPSK a 2375/s (1187,5 bit/s).
 *
 * Sincronismo de símbolo: integra-e-descarta por meio-símbolo; os cruzamentos de zero
 * puxam o relógio de meio-símbolo para a borda.
 *
 * Diferencial: rds[n] = bit[n] XOR bit[n-1], evitando ambiguidade de 180 graus.
 *
 * Quadro: blocos de 26 bits "16 bits dados + 10 bits check" com a palavra de offset do
 * bloco XORada no check. Offset reconhecido pela síndrome (polinômio 0x5B9):
 *   0xFC A, 0x198 B, 0x168/0x350 C/C', 0x1B4 D.
 *
 * Decodifica:
 *   bloco A -> PI; bloco B -> PTY
 *   0A/0B   -> PS (nome curto do canal, 8 chars)
 *   2A/2B   -> RadioText (texto livre)
 */
class RdsDecoder {

    /**
     * Called on the thread running process() or reset(), while this object's lock is held.
     */
    @Volatile var onUpdate: ((RdsData) -> Unit)? = null

    private var fs = 0

    // Mixer com oscilador de 57 kHz e filtros de duas etapas.
    private var mixI = FloatArray(0)
    private var mixQ = FloatArray(0)
    private var firI: FirDecimator? = null
    private var firQ: FirDecimator? = null
    private var fs2 = 0
    private var firI2: FirDecimator? = null
    private var firQ2: FirDecimator? = null
    private var outI = FloatArray(0)
    private var outQ = FloatArray(0)
    private var outI2 = FloatArray(0)
    private var outQ2 = FloatArray(0)

    private var phC = 1f
    private var phS = 0f        // oscilador recursivo sen/cos 57 kHz
    private var stepC = 0f
    private var stepS = 0f
    private var normCount = 0   // re-normaliza o fasor periodicamente
    private var theta = 0f      // fase estimada do RDS
    private var freq = 0f
    private var power = 1e-3f

    // Símbolos / clock
    private var hbStep = 0f     // avanço do relógio por amostra, em meios-símbolos
    private var hbAcc = 0f
    private var integ = 0f
    private var integN = 0
    private var prevSign = false

    // Decisão de bit (diferencial por meio-bit) com rastreio de fase do clock
    private var prevHalf = 0f
    private var halfParity = 0
    private var scoreEven = 0f
    private var scoreOdd = 0f
    private var prevRawBit = 0

    // Quadro
    private var bitReg = 0
    private var bitCount = 0
    private var synced = false
    private var blockIdx = 0
    private var badBlocks = 0
    private val blocks = IntArray(4)
    private val blockOk = BooleanArray(4)
    private var piCand = 0
    private var piHits = 0

    // Saídas
    private var pi = 0
    private val psBuf = CharArray(8) { ' ' }
    private var psMask = 0
    private var ps = ""
    private val rtBuf = CharArray(64) { ' ' }
    private var rtMask = 0L
    private var rtAB = -1
    private var rt = ""
    private var pty = -1

    companion object {
        private const val SYN_A = 0xFC
        private const val SYN_B = 0x198
        private const val SYN_C = 0x168
        private const val SYN_C2 = 0x350
        private const val SYN_D = 0x1B4

        val PTY_LABELS = arrayOf(
            "", "Notícias", "Atualidades", "Informação", "Esporte", "Educação",
            "Drama", "Cultura", "Ciência", "Variedades", "Pop", "Rock",
            "Easy Listening", "Clássica leve", "Clássica", "Outras músicas",
            "Tempo", "Economia", "Infantil", "Social", "Religião", "Participação",
            "Viagem", "Lazer", "Jazz", "Country", "Nacional", "Oldies", "Folk",
            "Documentário", "Teste alarme", "Alarme!"
        )
    }

    @Synchronized
    fun configure(ifRate: Int) {
        fs = ifRate
        val rate = ifRate.toDouble()
        // 1ª etapa: passa-baixa de 6 kHz e decimação para ~78 kHz.
        val decim1 = (rate / 78000.0).roundToInt().coerceAtLeast(1)
        // Integer division, so fs1 can differ from 78 kHz. For example, ifRate 240000 gives decim1
        // = 3 and fs1 = 80000. Then decim2 = round(80000/19000) = 4 and fs2 = 20000.
        val fs1 = ifRate / decim1
        val taps1 = FilterDesign.lowpass(47, 6000.0, rate)
        firI = FirDecimator(taps1, decim1); firQ = FirDecimator(taps1, decim1)
        // 2ª etapa: passa-baixa de 2,4 kHz e decimação para ~19 kHz.
        val fs1d = fs1.toDouble()
        val decim2 = (fs1d / 19000.0).roundToInt().coerceAtLeast(1)
        fs2 = fs1 / decim2
        val taps2 = FilterDesign.lowpass(65, 2400.0, fs1d)
        firI2 = FirDecimator(taps2, decim2); firQ2 = FirDecimator(taps2, decim2)
        // Per-sample rotation of the recursive oscillator. The phasor is stepped by complex
        // multiplication, not by calling sin/cos for every sample.
        val omega = 2.0 * Math.PI * 57000.0 / rate
        stepC = cos(omega).toFloat()
        stepS = sin(omega).toFloat()
        // 2375 meios-símbolos por segundo.
        hbStep = 2375f / fs2
        // Clears all filter, loop and frame state, so any reconfiguration starts the lock and sync
        // search over.
        reset()
    }

    @Synchronized
    fun reset() {
        firI?.reset(); firQ?.reset(); firI2?.reset(); firQ2?.reset()
        phC = 1f; phS = 0f; theta = 0f; freq = 0f; power = 1e-3f
        hbAcc = 0f; integ = 0f; integN = 0; prevSign = false
        prevHalf = 0f; halfParity = 0; scoreEven = 0f; scoreOdd = 0f; prevRawBit = 0
        bitReg = 0; bitCount = 0; synced = false; blockIdx = 0; badBlocks = 0
        blockOk.fill(false); piCand = 0; piHits = 0
        pi = 0; psBuf.fill(' '); psMask = 0; ps = ""
        rtBuf.fill(' '); rtMask = 0; rtAB = -1; rt = ""; pty = -1
        onUpdate?.invoke(RdsData())
    }

    @Synchronized
    fun process(disc: FloatArray, n: Int) {
        val iFir = firI ?: return; val qFir = firQ ?: return
        val iFir2 = firI2 ?: return; val qFir2 = firQ2 ?: return
        // Buffers only grow; a smaller n reuses the larger arrays.
        if (mixI.size < n) {
            mixI = FloatArray(n); mixQ = FloatArray(n)
            outI = FloatArray(n + 1); outQ = FloatArray(n + 1)
            outI2 = FloatArray(n + 1); outQ2 = FloatArray(n + 1)
        }
        // Mistura com o oscilador de 57 kHz.
        var c = phC; var s = phS
        for (i in 0 until n) {
            val d = disc[i]
            mixI[i] = d * c
            // The negated sine mixes with e^(-jωt), which shifts 57 kHz down to DC.
            mixQ[i] = -d * s
            var nc = c * stepC - s * stepS
            s = s * stepC + c * stepS
            // Repeated rotation slowly drifts the phasor's magnitude away from 1. Rescaling every
            // 4096 samples keeps the mixer gain constant. The counter persists across calls.
            if (++normCount >= 4096) {
                val inv = 1f / sqrt(nc * nc + s * s)
                nc *= inv; s *= inv; normCount = 0
            }
            c = nc
        }
        phC = c; phS = s
        val m1 = iFir.process(mixI, n, outI)
        qFir.process(mixQ, n, outQ)
        // The second stage consumes only the m1 samples the first stage produced.
        val m2 = iFir2.process(outI, m1, outI2)
        qFir2.process(outQ, m1, outQ2)
        for (i in 0 until m2) {
            sample(outI2[i], outQ2[i])
        }
    }

    private fun sample(xi: Float, xq: Float) {
        // PLL de portadora (Costas) sobre a saída decimada.
        val c = cos(theta)
        val s = sin(theta)
        val pI = xi * c + xq * s
        val pQ = xq * c - xi * s
        power += (pI * pI + pQ * pQ - power) * 0.001f
        // Dividing by the running power makes the loop gain independent of signal level. pI·pQ is
        // zero at both 0 and 180 degrees, so the lock is ambiguous by 180 degrees; the
        // differential decoding absorbs this.
        val err = (pQ * pI) / (power + 1e-9f)
        freq += 2.0e-4f * err
        // The clamp limits how far the integrator can run away on noise when no RDS is present.
        freq = freq.coerceIn(-0.05f, 0.05f)
        theta += freq + 0.02f * err
        if (theta > Math.PI) theta -= (2 * Math.PI).toFloat()
        if (theta < -Math.PI) theta += (2 * Math.PI).toFloat()

        // Cruzamento de zero: puxa o relógio de meio-símbolo para a borda.
        val curSign = pI > 0f
        if (curSign != prevSign) {
            var f = hbAcc
            // Maps the clock phase to [-0.5, 0.5), so each edge pulls the clock 8% toward the
            // nearer boundary, either forward or backward.
            if (f >= 0.5f) f -= 1f
            hbAcc -= 0.08f * f
            prevSign = curSign
        }

        integ += pI
        integN++
        hbAcc += hbStep
        if (hbAcc >= 1f) {
            hbAcc -= 1f
            // The guard avoids dividing by zero if the accumulator wraps before any sample has
            // been integrated.
            val half = if (integN > 0) integ / integN else 0f
            integ = 0f; integN = 0
            halfBit(half)
        }
    }

    /** Recebe um meio-símbolo; a cada dois, gera um bit com rastreio de qual paridade é a borda do bit. */
    private fun halfBit(h: Float) {
        // Mede o grau de variação em cada paridade.
        val diff = prevHalf - h
        // Each difference is credited to the parity of the half-symbol it ends on. The parity that
        // sits mid-bit should show the larger swings.
        if (halfParity == 1) scoreEven += abs(diff) else scoreOdd += abs(diff)
        // Decai levemente para seguir mudanças de clock.
        scoreEven *= 0.999f; scoreOdd *= 0.999f

        if (halfParity == 1) {
            // A outra paridade varia bem mais: relógio meio-símbolo fora, desloca a paridade.
            // Na paridade certa a razão é no máximo ~2 (meio do bit sempre vira, borda só com bit 0),
            // então o limiar fica abaixo disso; os placares trocam junto com os pares.
            if (scoreOdd > scoreEven * 1.5f + 1f) {
                halfParity = 0
                scoreOdd = scoreEven.also { scoreEven = scoreOdd }
            } else {
                val raw = if (diff > 0f) 1 else 0
                // Differential decode: the output is 1 only when the polarity changed from the
                // previous bit. This cancels the 180-degree carrier ambiguity.
                val bit = raw xor prevRawBit
                prevRawBit = raw
                pushBit(bit)
            }
        }
        prevHalf = h
        halfParity = halfParity xor 1
    }

    private fun pushBit(bit: Int) {
        // Keeps only the last 26 bits, one block's worth.
        bitReg = ((bitReg shl 1) or bit) and 0x3FFFFFF
        bitCount++
        if (!synced) {
            // While unsynced, the syndrome is tested on every new bit, sliding one bit at a time
            // until a block A offset appears.
            if (bitCount >= 26 && syndrome(bitReg) == SYN_A) {
                synced = true; blocks[0] = bitReg; blockOk[0] = true
                blockIdx = 1; bitCount = 0; badBlocks = 0
            }
            return
        }
        if (bitCount < 26) return
        bitCount = 0
        val s = syndrome(bitReg)
        val want = when (blockIdx) {
            // Position 2 accepts either C or C', whichever one the received syndrome matches.
            0 -> SYN_A; 1 -> SYN_B; 2 -> (if (s == SYN_C) SYN_C else SYN_C2); else -> SYN_D
        }
        val good = s == want
        blocks[blockIdx] = bitReg; blockOk[blockIdx] = good
        if (good) { badBlocks = 0; dbgGood++ } else { badBlocks++; dbgBad++ }
        dbgTotal++
        if (dbgTotal >= 80) {   // ~2 s de dados
            try {
                Log.d(
                    "RDS",
                    "blocos ok=$dbgGood err=$dbgBad sync=$synced pi=${"%04X".format(pi)} psMask=$psMask"
                )
            } catch (_: Throwable) {
            }
            dbgTotal = 0; dbgGood = 0; dbgBad = 0
        }
        if (blockIdx == 3) handleGroup()
        blockIdx = (blockIdx + 1) and 3
        // Twelve consecutive bad blocks drop sync and return to the bit-by-bit search for A.
        if (badBlocks >= 12) { synced = false; bitCount = 0 }
    }

    private var dbgGood = 0
    private var dbgBad = 0
    private var dbgTotal = 0

    private fun handleGroup() {
        var changed = false
        if (blockOk[0]) {
            // The 16 data bits sit above the 10 check bits.
            val cand = (blocks[0] ushr 10) and 0xFFFF
            if (cand == piCand) { piHits++ } else { piCand = cand; piHits = 1 }
            // PI changes only after the same value arrives in two consecutive groups with a good
            // block A.
            if (piHits >= 2 && pi != cand) { pi = cand; changed = true }
        }
        // Without a good block B, the group type is unknown, so nothing else in the group is used.
        if (!blockOk[1]) { if (changed) publish(); return }
        val b = blocks[1] ushr 10
        val group = (b ushr 12) and 0xF
        val version = (b ushr 11) and 1    // 0=A, 1=B
        val pt = (b ushr 5) and 0x1F
        if (pt != pty) { pty = pt; changed = true }

        when (group) {
            0 -> {  // 0A/0B: PS. Bits 0-1 do bloco B = ordem do par.
                if (blockOk[3]) {
                    // The two address bits select one of four character pairs: positions 0, 2, 4
                    // or 6.
                    val pos = (b and 0x3) * 2
                    val d = blocks[3] ushr 10
                    psBuf[pos] = rdsChar((d ushr 8) and 0xFF)
                    psBuf[pos + 1] = rdsChar(d and 0xFF)
                    psMask = psMask or (1 shl (b and 0x3))
                    val cand = StringBuilder(8).apply {
                        for (i in 0..3) {
                            // Pairs not yet received show as "··", so a partial name is published
                            // with gaps.
                            if ((psMask and (1 shl i)) != 0) append(psBuf[i * 2]).append(psBuf[i * 2 + 1])
                            else append("··")
                        }
                    }.toString().trimEnd()
                    val s2 = cand.ifBlank { "" }
                    if (s2.isNotEmpty() && s2 != ps) { ps = s2; changed = true }
                }
            }
            2 -> {  // 2A (64 chars) / 2B (32 chars) RadioText
                val abFlag = (b ushr 4) and 0x1
                // A change in the A/B flag signals new text, so the old characters and mask are
                // discarded.
                if (abFlag != rtAB) { rtAB = abFlag; rtBuf.fill(' '); rtMask = 0 }
                if (version == 0) {
                    val seg = b and 0xF
                    if (blockOk[2]) {
                        val d = blocks[2] ushr 10
                        // 2A carries 4 characters per segment, so segments 0–15 cover all 64
                        // characters.
                        rtBuf[seg * 4] = rdsChar((d ushr 8) and 0xFF)
                        rtBuf[seg * 4 + 1] = rdsChar(d and 0xFF)
                    }
                    if (blockOk[3]) {
                        val d = blocks[3] ushr 10
                        rtBuf[seg * 4 + 2] = rdsChar((d ushr 8) and 0xFF)
                        rtBuf[seg * 4 + 3] = rdsChar(d and 0xFF)
                    }
                    // The segment is marked as received even if block C or D failed.
                    rtMask = rtMask or (1L shl seg)
                    val cand = String(rtBuf).substringBefore('\r').trim()
                    // Text shorter than 4 characters is not published.
                    if (cand.length >= 4 && cand != rt) { rt = cand; changed = true }
                } else {
                    val seg = b and 0xF   // 2B: C=PI, D=2 chars
                    if (blockOk[3]) {
                        val d = blocks[3] ushr 10
                        rtBuf[seg * 2] = rdsChar((d ushr 8) and 0xFF)
                        rtBuf[seg * 2 + 1] = rdsChar(d and 0xFF)
                    }
                    // 2B carries 2 characters per segment, so only the first 32 buffer positions
                    // belong to it. A carriage return ends the text.
                    val cand = String(rtBuf, 0, 32).substringBefore('\r').trim()
                    if (cand.length >= 4 && cand != rt) { rt = cand; changed = true }
                }
            }
        }
        if (changed) publish()
    }

    private fun publish() {
        onUpdate?.invoke(RdsData(pi, ps, rt, pty))
    }

    /**
     * Anything outside printable ASCII becomes a space.
     */
    private fun rdsChar(code: Int): Char = if (code in 0x20..0x7E) code.toChar() else ' '

    /** Síndrome de um bloco de 26 bits (polinômio gerador 0x5B9, grau 10). */
    private fun syndrome(v: Int): Int {
        var reg = 0
        for (i in 25 downTo 0) {
            reg = (reg shl 1) or ((v shr i) and 1)
            // Bit 10 set means the register reached degree 10, so the generator is subtracted
            // (XOR) to reduce it.
            if (reg and 0x400 != 0) reg = reg xor 0x5B9
        }
        return reg and 0x3FF
    }
}
