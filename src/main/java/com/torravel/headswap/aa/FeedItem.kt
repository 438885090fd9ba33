/*
 * Items for the decoder queue: config bytes, timed frames flagged IDR or not, and Reset and Stop
 * signals.
 */
package com.torravel.headswap.aa

/** Элемент очереди к декодеру. */
internal sealed class FeedItem {
    class Config(val annexB: ByteArray) : FeedItem()
    class Frame(val annexB: ByteArray, val ptsUs: Long, val idr: Boolean, val atNs: Long) : FeedItem()
    object Reset : FeedItem()
    object Stop : FeedItem()
}
