package com.torravel.headswap

// Поле protobuf-схемы; для вложенного сообщения sub — его схема.
class FieldDef(val name: String, val kind: Kind, val sub: Schema? = null)
