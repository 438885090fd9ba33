/*
 * Names a schema and maps integer keys to FieldDef entries.
 */
package com.torravel.headswap

class Schema(val name: String, val fields: Map<Int, FieldDef>)
