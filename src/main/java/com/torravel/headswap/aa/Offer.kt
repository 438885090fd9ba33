package com.torravel.headswap.aa

/** Исход постановки кадра в очередь. */
enum class Offer { ACCEPTED, DROPPED_FULL, DROPPED_GATED }
