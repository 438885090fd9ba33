package com.torravel.headswap.aa

/** Limits for own IDR insertions: a stable stream after [stableMs], at most [maxIdrMbps] of IDRs. */
class IdrThrottle(val stableMs: Long = 50_000, val maxIdrMbps: Long = 2L)
