package com.torravel.headswap

/** Исходящая команда: type — тип сообщения, body — protobuf-тело. */
class OutCmd(
    val type: Int,
    val body: ByteArray?,
)
