package com.torravel.headswap.aa

/** Результат одной проверки проброса CarLife. */
enum class ProbeResult { ALIVE, REFUSED, HUNG, ERROR }
