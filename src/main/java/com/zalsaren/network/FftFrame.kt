package com.zalsaren.network

/** Um quadro FFT UINT8: um byte (0..255) por pixel de exibição. */
class FftFrame(val bins: ByteArray)
