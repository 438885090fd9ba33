package com.torravel.headswap

/** Поле protobuf: номер, тип провода, varint/fixed-значение или байты LEN-поля. */
class PbField(val number: Int, val wire: Int, val num: Long, val data: ByteArray?)
