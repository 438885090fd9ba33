/*
 * Builds a touch event from a message type and protobuf body. TOUCH_ACTION reads the action from
 * field 1 and the points from fields 2 to 5. The other touch types get a fixed action code and
 * read the points from fields 1 to 4.
 */
package com.torravel.headswap

/**
 * Сенсорное событие, разобранное из protobuf-тела сообщения.
 */
data class CarlifeTouch(
    val action: Int,           // с учётом indexed-вариантов (ACTION_POINTER_DOWN(n) = 5 + (n<<8))
    val x: Int,
    val y: Int,
    val px: Int = 0,           // мультитач
    val py: Int = 0,
) {
    /**
     * Drops the pointer index, so 0x105 and 0xFF gives 5.
     */
    val masked: Int get() = action and 0xFF
    /**
     * Counts two fingers when the second point is nonzero or the masked action is 5 or 6, so a
     * second point at exactly 0,0 counts as absent.
     */
    val fingers: Int get() = if (px != 0 || py != 0 || masked == 5 || masked == 6) 2 else 1

    companion object {
        /** body — сырой protobuf сообщения. */
        fun parse(type: Int, body: ByteArray): CarlifeTouch? {
            val f = PbReader.parse(body) ?: return null
            if (type == Msg.TOUCH_ACTION) {     // action передаётся в поле 1
                return CarlifeTouch(
                    PbReader.int(f, 1) ?: -1, PbReader.int(f, 2) ?: -1, PbReader.int(f, 3) ?: -1,
                    PbReader.int(f, 4) ?: 0, PbReader.int(f, 5) ?: 0)
            }
            val kind = when (type) {
                Msg.TOUCH_ACTION_DOWN, Msg.TOUCH_ACTION_BEGIN -> 0      // ACTION_DOWN
                Msg.TOUCH_ACTION_UP -> 1               // ACTION_UP
                Msg.TOUCH_ACTION_MOVE -> 2               // ACTION_MOVE
                Msg.TOUCH_SINGLE_CLICK, Msg.TOUCH_DOUBLE_CLICK, Msg.TOUCH_LONG_PRESS -> 3   // ACTION_CANCEL
                Msg.TOUCH_ACTION_POINTER_DOWN -> 0x105           // ACTION_POINTER_DOWN(1)
                Msg.TOUCH_ACTION_POINTER_UP -> 6               // ACTION_POINTER_UP
                Msg.TOUCH_ACTION_OTHERPOINTER_UP -> 0x106           // ACTION_POINTER_UP(1)
                else -> return null
            }
            // Missing coordinates become -1 and missing second-point fields become 0.
            return CarlifeTouch(kind, PbReader.int(f, 1) ?: -1, PbReader.int(f, 2) ?: -1,
                PbReader.int(f, 3) ?: 0, PbReader.int(f, 4) ?: 0)
        }
    }
}
