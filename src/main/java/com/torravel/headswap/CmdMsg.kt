package com.torravel.headswap

/** Сообщение CMD-канала. */
class CmdMsg(val type: Int, val resv: Int, val declaredLen: Int, val body: ByteArray, val truncated: Boolean)
