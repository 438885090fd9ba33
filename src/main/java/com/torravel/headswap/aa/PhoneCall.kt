package com.torravel.headswap.aa

/** Состояние телефонного звонка. */
enum class PhoneCall { IDLE, RINGING, ACTIVE }
