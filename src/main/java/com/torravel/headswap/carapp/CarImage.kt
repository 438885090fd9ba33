package com.torravel.headswap.carapp

/** A row image: a stable key, a standard image, an optional tint and a loader. */
class CarImage(val key: String, val standard: Int, val tint: CarTint?, val load: () -> Any?)
