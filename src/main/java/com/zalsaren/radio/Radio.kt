package com.zalsaren.radio

/** Dono do [RadioEngine] único do processo, compartilhado pela UI e pelo serviço de reprodução. */
object Radio {
    /**
     * Created on first access; lazy is synchronized by default, so every caller gets the same
     * instance.
     */
    val engine: RadioEngine by lazy { RadioEngine() }
}
