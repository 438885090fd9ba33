package com.torravel.headswap

/** Сообщение DATA-канала. */
class DataMsg(val type: Int, val time: Int, val declaredLen: Int, val data: ByteArray, val truncated: Boolean)
