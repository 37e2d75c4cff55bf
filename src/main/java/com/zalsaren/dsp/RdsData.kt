package com.zalsaren.dsp

/** Dados RDS decodificados; os padrões são o estado "nada recebido" publicado no reset. */
data class RdsData(val pi: Int = 0, val ps: String = "", val rt: String = "", val pty: Int = -1)
