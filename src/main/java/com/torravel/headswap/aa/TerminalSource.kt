package com.torravel.headswap.aa

/** Источник, способный сообщить о своей окончательной остановке. */
interface TerminalSource {
    fun isTerminated(): Boolean
}
