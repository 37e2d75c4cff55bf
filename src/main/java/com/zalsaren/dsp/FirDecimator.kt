package com.zalsaren.dsp

/**
 * FIR com decimação: só calcula as amostras de saída que ficam (uma a cada [decimation]).
 * A linha de atraso e a fase da decimação continuam de uma chamada para a outra.
 */
class FirDecimator(taps: FloatArray, private val decimation: Int) {

    // Coeficientes invertidos: cada saída é o produto escalar direto com a janela do buffer.
    private val rev = taps.reversedArray()
    private val len = taps.size

    // As len-1 últimas entradas da chamada anterior, seguidas da entrada atual.
    private var buf = FloatArray(len - 1)

    // Índice, na próxima entrada, da primeira amostra que gera saída.
    private var next = 0

    /** Filtra [n] amostras de [input] e grava as saídas em [out]; devolve quantas gravou. */
    fun process(input: FloatArray, n: Int, out: FloatArray): Int {
        val hist = len - 1
        // Grows with copyOf, which keeps the first hist entries, so the history survives.
        if (buf.size < hist + n) buf = buf.copyOf(hist + n)
        System.arraycopy(input, 0, buf, hist, n)
        var i = next
        var k = 0
        while (i < n) {
            var acc = 0f
            // Output i covers stream inputs i-len+1..i, held in buf[i..i+len-1].
            for (j in 0 until len) acc += rev[j] * buf[i + j]
            out[k++] = acc
            i += decimation
        }
        // Carries the phase: with decimation 4 and n = 10, outputs come from 0, 4, 8 and next
        // becomes 2.
        next = i - n
        // Keeps the last len-1 inputs as history for the next call.
        System.arraycopy(buf, n, buf, 0, hist)
        return k
    }

    fun reset() {
        buf.fill(0f)
        next = 0
    }
}
