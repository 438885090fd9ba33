package com.torravel.headswap

/** One protobuf field from [PbReader.parse]: varint and fixed values in [num], LEN bytes in [data]. */
data class PbField(val number: Int, val wire: Int, val num: Long, val data: ByteArray?)
