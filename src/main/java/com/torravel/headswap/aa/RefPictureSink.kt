package com.torravel.headswap.aa

/**
 * Куда декодированные AA-кадры уходят как опорные картинки для сшивки своего IDR.
 */
interface RefPictureSink {
    /** Нужна ли картинка кадра [seq]; копирование — только при true. */
    fun wantsRefPicture(seq: Long): Boolean

    /**
     * RefDecoder refills the same Picture for later frames, so read or copy it before the next
     * call.
     */
    fun onRefPicture(seq: Long, pic: IdrSplice.Picture)

    /** Опорные картинки больше не будут приходить. */
    fun onRefUnavailable(why: String)
}
