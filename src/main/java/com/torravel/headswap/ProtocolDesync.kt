package com.torravel.headswap

/** Поток кадров потерял границы: дальше разбирать его нельзя. */
class ProtocolDesync(message: String) : Exception(message)
