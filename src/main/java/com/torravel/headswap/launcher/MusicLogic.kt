/*
 * Stateless helpers for media sessions. They classify custom actions as like controls by matching
 * multilingual keywords against the action's id and name, estimate playback progress, and choose
 * which session to show.
 */
package com.torravel.headswap.launcher

object MusicLogic {

    data class Action(val id: String, val name: String)

    private val LIKE = listOf(
        "like", "love", "heart", "favorite", "favourite", "thumb",
        "нрав", "люб", "избран", "أعجبني", "مفضلة", "j'aime", "j’aime", "favori", "coup de cœur",
        "喜欢", "收藏", "红心",
    )
    private val UNLIKE = listOf("unlike", "unfavorite", "unfavourite", "remove", "убрать", "удалить", "إزالة", "حذف", "retirer", "supprimer", "取消")
    private val DISLIKE = listOf("dislike", "дизлайк", "не нрав", "لم يعجبني", "n'aime pas", "n’aime pas", "不喜欢")

    fun isLike(a: Action): Boolean {
        val s = "${a.id} ${a.name}".lowercase()
        /**
         * Dislike is checked first because its keywords contain like keywords, such as "dislike"
         * containing "like" and "не нрав" containing "нрав".
         */
        if (DISLIKE.any { it in s }) return false
        return LIKE.any { it in s }
    }

    // A like action labelled as a removal means the track is already liked.
    fun isLiked(a: Action): Boolean {
        val s = "${a.id} ${a.name}".lowercase()
        // Removal words such as "unlike" also contain like keywords, so an action can satisfy both
        // isLike and isLiked.
        return UNLIKE.any { it in s }
    }

    fun findLike(actions: List<Action>): Action? = actions.firstOrNull { isLike(it) }

    fun progress(position: Long, updatedAt: Long, speed: Float, playing: Boolean, duration: Long, now: Long): Float? {
        if (duration <= 0 || position < 0) return null
        // Extrapolates while playing: position 10000 with 2000 ms elapsed at speed 1.5 gives
        // 13000, which over a duration of 20000 gives 0.65, then clamped.
        val ms = if (playing) position + ((now - updatedAt) * speed).toLong() else position
        return (ms.toFloat() / duration).coerceIn(0f, 1f)
    }

    /**
     * When chosenOnly is set, the order is a playing session of the preferred package, then a
     * playing session whose package is in chip, then a paused preferred session. Otherwise a
     * playing session is always favoured, the preferred package first, before any paused one. An
     * empty list gives null.
     */
    inline fun <T> pickSession(
        sessions: List<T>,
        pkgOf: (T) -> String,
        playing: (T) -> Boolean,
        preferred: String?,
        chosenOnly: Boolean = false,
        chip: Set<String> = emptySet(),
    ): T? = if (chosenOnly) {
        sessions.filter { pkgOf(it) == preferred }
            .firstOrNull { playing(it) }
            ?: sessions.firstOrNull { playing(it) && pkgOf(it) in chip }
            ?: sessions.firstOrNull { pkgOf(it) == preferred }
    } else {
        val play = sessions.filter { playing(it) }
        play.firstOrNull { pkgOf(it) == preferred }
            ?: play.firstOrNull()
            ?: sessions.firstOrNull { pkgOf(it) == preferred }
            ?: sessions.firstOrNull()
    }
}
