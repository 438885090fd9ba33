package com.torravel.headswap.link.bt

/** Один BT-фрейм; [body] — сырой payload (inner). */
class BtFrame(
    val type: Int,
    val body: ByteArray,
)
