/*
 * Builds a validated Identity from a task's display, user and task ids. The ids come either from
 * integers read elsewhere or by parsing the start of the framework's TaskInfo text. The text path
 * ends in fromFields, so both paths reject negatives.
 */
package com.torravel.headswap.dex

import kotlin.text.Regex

object FrameworkTaskIdentityPolicy
{
    // Anchored at the start and allowing up to ten digits, so a match can still overflow Int,
    // which toIntOrNull turns into null.
    private val prefix =
        Regex("""\ATaskInfo\{userId=(0|[1-9][0-9]{0,9}) taskId=(0|[1-9][0-9]{0,9}) (?:effectiveUid=-?[0-9]{1,10} )?displayId=(0|[1-9][0-9]{0,9}) isRunning=(?:true|false)(?: |\})""")
    private const val PREFIX_LIMIT = 128
    // The lookahead keeps a longer number from matching by its prefix.
    private val visibleTypes =
            Regex(""" requestedVisibleTypes=(-?[0-9]{1,10})(?=[ }]|$)""")

    data class Identity(
            val displayId: Int,
            val userId: Int,
            val taskId: Int
                       )

    fun fromFields(
            displayId: Int,
            userId: Int,
            taskId: Int
                  ): Identity? =
        if (displayId >= 0 && userId >= 0 && taskId >= 0)
            Identity(displayId, userId, taskId)
        else null

    fun fromFrameworkPrefix(
            text: String,
            expectedTaskId: Int
                           ): Identity?
    {
        if (expectedTaskId < 0) return null
        val match = prefix.find(text.take(PREFIX_LIMIT)) ?: return null
        val userId = match.groupValues[1].toIntOrNull() ?: return null
        val taskId = match.groupValues[2].toIntOrNull() ?: return null
        val displayId = match.groupValues[3].toIntOrNull() ?: return null
        // A parsed identity for a different task is discarded, not corrected.
        return if (taskId == expectedTaskId) fromFields(displayId, userId, taskId) else null
    }

    fun requestedVisibleTypes(text: String): Int? =
        visibleTypes.findAll(text).lastOrNull()?.groupValues?.get(1)
                ?.toIntOrNull()
}
