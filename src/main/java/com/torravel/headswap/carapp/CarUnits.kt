package com.torravel.headswap.carapp

// Unit labels for distances (m, km, ft, mi, yd) and times (min, h).
class CarUnits(val m: String, val km: String, val ft: String, val mi: String, val yd: String, val min: String, val h: String)
