/*
 * Builds a hidden AudioPolicy through reflection, registers it and opens one AudioRecord sink for
 * each loopback mix, so the app can read what the device itself plays. open first tries two mixes:
 * media usages minus navigator UIDs, plus a mix that matches only navigator UIDs. On any failure
 * it retries with a single media mix. openWith builds mixes with buildMix, registers the policy
 * and creates the sinks, undoing its own partial work if a step fails. The records stay usable
 * until release, which frees them and unregisters the policy.
 */
package com.torravel.headswap.dex

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import com.torravel.headswap.AppLog
import com.torravel.headswap.launcher.NavigatorPick
import java.lang.reflect.InvocationTargetException

/**
 * Captures the device's own playback through a hidden AudioPolicy loopback mix,
 * created by reflection. Navigator voice can be split into a separate UID-only mix.
 */
class DesktopAudioLoopback private constructor(
    private val audio: AudioManager,
    private val policy: Any,
    /** Mix of the media usages; excludes navigator UIDs when [navRecord] is used. */
    val record: AudioRecord,
    /** Navigator voice as a separate UID-only sink, or null. */
    val navRecord: AudioRecord?,
) {
    companion object {
        /**
         * These values stand in for the AudioMix and AudioMixingRule constants of the same names,
         * which the hidden API takes as plain ints.
         */
        private const val ROUTE_FLAG_LOOP_BACK = 0x2
        private const val RULE_MATCH_ATTRIBUTE_USAGE = 0x1
        private const val RULE_MATCH_UID = 0x4

        /** Game audio + navigation announcements; NOT notifications/system sounds. */
        private val MEDIA_USAGES = intArrayOf(
            AudioAttributes.USAGE_MEDIA,
            AudioAttributes.USAGE_GAME,
            AudioAttributes.USAGE_UNKNOWN,
            AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE,
            AudioAttributes.USAGE_ASSISTANT,
        )

        /** Known navigator packages (NavigatorPick.KNOWN + KNOWN_ZH). */
        private val NAV_PACKAGES = (NavigatorPick.KNOWN + NavigatorPick.KNOWN_ZH).distinct()

        /** UIDs of navigators (for match/exclude); skips missing packages. */
        private fun navUids(context: Context): List<Int> = NAV_PACKAGES.mapNotNull { pkg ->
            runCatching { context.packageManager.getApplicationInfo(pkg, 0).uid }.getOrNull()
        }.distinct()

        /** With [withNav], tries a separate navigator mix first; falls back to a single mix on any error. */
        fun open(context: Context, sampleRate: Int, withNav: Boolean = true): DesktopAudioLoopback {
            if (withNav) {
                // On success the return inside runCatching leaves open at once. runCatching
                // catches every Throwable, including the no-navigators exception, so any failure
                // falls through to the single mix.
                runCatching { return unwrap { openWith(context, sampleRate, true) } }
                    .onFailure { t ->
                        AppLog.i(
                            "DESKTOP h1318: микс голоса навигатора не создан: " +
                                "${t.javaClass.simpleName}: ${t.message}, голос в MEDIA",
                            false,
                        )
                    }
            }
            // This fallback is not caught, so its failure reaches the caller with the reflection
            // wrapper already removed by unwrap.
            return unwrap { openWith(context, sampleRate, false) }
        }

        private fun openWith(context: Context, sampleRate: Int, withNav: Boolean): DesktopAudioLoopback {
            val format = AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()
            val navUidList = if (withNav) navUids(context) else emptyList()
            // A navigator mix with no usages and no UIDs would have no rules at all. Throwing here
            // makes open fall back to the single mix.
            if (withNav && navUidList.isEmpty()) {
                throw IllegalStateException("навигаторы не установлены")
            }
            // When withNav is false the exclude list is empty, so this mix gets only usage rules.
            val mediaMix = buildMix(
                format,
                MEDIA_USAGES,
                excludeUids = navUidList,
            )
            // The empty usage array leaves only UID match rules. For example, two installed
            // navigators give two addMixRule calls.
            val navMix = if (withNav) {
                buildMix(
                    format,
                    intArrayOf(),
                    matchUids = navUidList,
                )
            } else {
                null
            }
            if (withNav) AppLog.i("DESKTOP h1318: uid навигаторов ${navUidList.joinToString()}", false)

            val builderClass = Class.forName("android.media.audiopolicy.AudioPolicy\$Builder")
            val policyBuilder = builderClass
                .getConstructor(Context::class.java)
                .newInstance(context)
            // The method is looked up by the runtime class of mediaMix. Both mixes come from the
            // same builder class, so one Method serves both.
            val addMix = builderClass.getMethod("addMix", mediaMix.javaClass)
            addMix.invoke(policyBuilder, mediaMix)
            if (navMix != null) addMix.invoke(policyBuilder, navMix)
            val policy = builderClass.getMethod("build").invoke(policyBuilder)!!

            val audio = context.getSystemService(AudioManager::class.java)!!
            val result = AudioManager::class.java
                .getMethod("registerAudioPolicy", policy.javaClass)
                .invoke(audio, policy) as Int
            // Zero means success. No sink exists yet at this point, so nothing needs releasing
            // before the throw.
            if (result != 0) {
                throw IllegalStateException("Android не зарегистрировал AudioPolicy: $result")
            }

            // mediaRecord is declared outside the try so the catch block can release it.
            var mediaRecord: AudioRecord? = null
            try {
                val createSink = policy.javaClass
                    .getMethod("createAudioRecordSink", mediaMix.javaClass)
                mediaRecord = createSink.invoke(policy, mediaMix) as AudioRecord
                // A record that is not initialized cannot be read. The throw goes to the catch
                // block, which releases it and unregisters the policy.
                if (mediaRecord.state != AudioRecord.STATE_INITIALIZED) {
                    throw IllegalStateException("Android не создал запись микса")
                }
                val navRec = navMix?.let {
                    val rec = createSink.invoke(policy, it) as AudioRecord
                    if (rec.state != AudioRecord.STATE_INITIALIZED) {
                        // The catch block only knows about mediaRecord, so the navigator record
                        // has to be released here.
                        rec.release()
                        throw IllegalStateException(
                            "Android не создал запись навигационного микса",
                        )
                    }
                    rec
                }
                navRec?.let { AppLog.i("DESKTOP h1318: голос навигатора отдельным миксом", false) }
                // Ownership of both records and the registered policy passes to the instance, and
                // the caller must call release.
                return DesktopAudioLoopback(audio, policy, mediaRecord, navRec)
            } catch (t: Throwable) {
                // The record is freed before the policy is unregistered. The exception is rethrown
                // unchanged, and open strips any InvocationTargetException.
                runCatching { mediaRecord?.release() }
                unregister(audio, policy)
                throw t
            }
        }

        /**
         * Adds one usage-match rule per usage, then UID match or exclude rules, and wraps the
         * result in an AudioMix with the given format and the loopback route flag.
         */
        private fun buildMix(
            format: AudioFormat,
            usages: IntArray,
            matchUids: List<Int> = emptyList(),
            excludeUids: List<Int> = emptyList(),
        ): Any {
            val mixingRuleBuilderClass = Class.forName("android.media.audiopolicy.AudioMixingRule\$Builder")
            val mixingRuleBuilder = mixingRuleBuilderClass.getConstructor().newInstance()
            val addRule = mixingRuleBuilderClass.getMethod(
                "addRule",
                AudioAttributes::class.java,
                Int::class.javaPrimitiveType,
            )
            for (usage in usages) {
                addRule.invoke(
                    mixingRuleBuilder,
                    AudioAttributes.Builder().setUsage(usage).build(),
                    RULE_MATCH_ATTRIBUTE_USAGE,
                )
            }
            // UID rules: the media mix excludes navigator UIDs, the navigator mix matches only them.
            if (matchUids.isNotEmpty() || excludeUids.isNotEmpty()) {
                // Both methods are looked up together, so a platform missing either one fails the
                // navigator layout. The single-mix path never reaches this lookup.
                val addMixRule = mixingRuleBuilderClass
                    .getMethod("addMixRule", Int::class.javaPrimitiveType, Any::class.java)
                val excludeMixRule = mixingRuleBuilderClass.getMethod(
                    "excludeMixRule",
                    Int::class.javaPrimitiveType,
                    Any::class.java,
                )
                // Each uid is boxed to Integer to fit the Object parameter.
                for (uid in matchUids) addMixRule.invoke(mixingRuleBuilder, RULE_MATCH_UID, uid)
                for (uid in excludeUids) excludeMixRule.invoke(mixingRuleBuilder, RULE_MATCH_UID, uid)
            }
            val mixingRule = mixingRuleBuilderClass.getMethod("build").invoke(mixingRuleBuilder)!!

            val mixBuilderClass = Class.forName("android.media.audiopolicy.AudioMix\$Builder")
            // The constructor is looked up by the runtime class of the built rule.
            val mixBuilder = mixBuilderClass.getConstructor(mixingRule.javaClass).newInstance(mixingRule)
            mixBuilderClass.getMethod("setFormat", AudioFormat::class.java)
                .invoke(mixBuilder, format)
            mixBuilderClass.getMethod("setRouteFlags", Int::class.javaPrimitiveType)
                .invoke(mixBuilder, ROUTE_FLAG_LOOP_BACK)
            return mixBuilderClass.getMethod("build").invoke(mixBuilder)!!
        }

        /**
         * Errors are swallowed so that release and the failure cleanup in openWith always run to
         * completion.
         */
        private fun unregister(audio: AudioManager, policy: Any) {
            runCatching {
                AudioManager::class.java
                    .getMethod("unregisterAudioPolicy", policy.javaClass)
                    .invoke(audio, policy)
            }
        }

        /**
         * Method.invoke wraps anything the target throws. This rethrows the real cause, or the
         * wrapper itself when there is no cause.
         */
        private inline fun <T> unwrap(block: () -> T): T = try {
            block()
        } catch (e: InvocationTargetException) {
            throw e.targetException ?: e
        }
    }

    /**
     * Each step is guarded, so a failing record release does not skip unregistering the policy.
     */
    fun release() {
        runCatching { navRecord?.release() }
        runCatching { record.release() }
        unregister(audio, policy)
    }
}
