/*
 * Models the states a phone card can show as one sealed interface, so an exhaustive when over it
 * must handle all seven cases.
 */
package com.torravel.headswap.launcher

/**
 * Phone card view-model.
 */
sealed interface PhoneCardModel {
    data object NoAccess : PhoneCardModel

    data class InCall(val title: String, val elapsedSec: Int) : PhoneCardModel

    data class Incoming(val title: String) : PhoneCardModel

    data class Outgoing(val title: String) : PhoneCardModel

    /**
     * Holds a count alongside a single CallRecord, whereas LastCall carries only the record.
     */
    data class Missed(val count: Int, val last: CallRecord) : PhoneCardModel

    data class LastCall(val last: CallRecord) : PhoneCardModel

    data object Empty : PhoneCardModel
}
