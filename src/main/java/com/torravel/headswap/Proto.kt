package com.torravel.headswap

/** Короткие конструкторы FieldDef для таблиц имён. */
internal fun int(n: String) = FieldDef(n, Kind.INT)
/**
 * These names match PbWriter.bool and PbReader.str. Inside those objects, their members take
 * precedence.
 */
internal fun bool(n: String) = FieldDef(n, Kind.BOOL)
internal fun str(n: String) = FieldDef(n, Kind.STR)

/** schema("NaviInfo", 1 to str("turn_name"), …). */
internal fun schema(name: String, vararg f: Pair<Int, FieldDef>) = Schema(name, f.toMap())
