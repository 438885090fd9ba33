package com.torravel.headswap.diag

import android.content.Context
import com.torravel.headswap.AppLog

/** Оффлайн-обратная связь по карточкам диагностики: «помогло / не помогло» ложится
 *  в общий лог, а вердикт с меткой времени — в префы. Ничего не уходит в сеть. */
object DiagFeedback {

    /**
     * Stored as "helped|<millis>" or "not_helped|<millis>" under the card id. A later vote for the
     * same id overwrites the earlier one.
     */
    fun record(ctx: Context, id: String, helped: Boolean) {
        ctx.getSharedPreferences("diag_feedback", Context.MODE_PRIVATE).edit()
            .putString(id, (if (helped) "helped" else "not_helped") +
                "|" + System.currentTimeMillis())
            .apply()
        // The prefs write is already queued, so a failed version lookup only logs "?" instead of
        // aborting.
        val ver = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: Exception) { "?" }
        AppLog.i("DIAG отзыв: $id = " +
            (if (helped) "помогло" else "не помогло") + " (версия $ver)")
    }
}
