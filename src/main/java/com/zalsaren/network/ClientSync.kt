package com.zalsaren.network

/** Corpo de uma mensagem CLIENT_SYNC: controle, ganho e janelas de frequência do servidor. */
data class ClientSync(
    val canControl: Boolean,
    val gain: Long,
    val deviceCenterHz: Long,
    val iqCenterHz: Long,
    val fftCenterHz: Long,
    val minIqCenterHz: Long,
    val maxIqCenterHz: Long,
    val minFftCenterHz: Long,
    val maxFftCenterHz: Long
)
