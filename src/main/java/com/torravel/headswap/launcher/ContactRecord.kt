package com.torravel.headswap.launcher

/** A contact's id, display name and a single number. */
data class ContactRecord(val id: Long, val name: String, val number: String)
