package com.torravel.headswap

/** Типы полей бинарного кодека. */
enum class Kind { INT, BOOL, STR, MSG, BYTES }
