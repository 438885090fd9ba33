/*
 * Builds the developer screen as one scrolling column of views whose controls write straight into
 * AaPrefs and the other preference stores, so each change is stored the moment it is made. The
 * enum pickers share one pattern: a map from each enum value to its RadioRow, a setter that stores
 * the value, and a refresh that re-marks the selected row. The custom-resolution card keeps its
 * widgets in nullable fields. validateCustom checks the typed width and height against
 * CustomVideoMode and the device's AVC encoders, shows an error or a computed readout, and
 * persists only a size that passes. onShow forces a full repaint through tick, and tick redraws
 * the status summary on every call but repaints the colorized log only when its text has changed.
 */
package com.torravel.headswap.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.torravel.headswap.AppLog
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AaState
import com.torravel.headswap.aa.CustomResError
import com.torravel.headswap.aa.CustomVideoMode
import com.torravel.headswap.aa.DupDownFilter
import com.torravel.headswap.aa.MediaChunk
import com.torravel.headswap.aa.TouchDecimation
import com.torravel.headswap.aa.TtsPreroll
import com.torravel.headswap.aa.VoiceChunk
import com.torravel.headswap.dex.DexPrefs
import com.torravel.headswap.dex.VdmDesktop
import com.torravel.headswap.dex.VdmHostPolicy
import com.torravel.headswap.launcher.LauncherModel
import com.torravel.headswap.launcher.LauncherPrefs

/**
 * Developer settings: experimental toggles and pickers, diagnostic actions, a status summary and the live log.
 */
class DevScreen(host: MainActivity) : Screen(host) {
    /**
     * Read for the initial state of every AA control and written by each of them. It is declared
     * above view, like the row maps and custom fields, because Kotlin initializes properties in
     * declaration order and the view block uses them.
     */
    private val aa = AaPrefs(ctx)

    /**
     * Insertion-ordered map from each MediaChunk to its row, filled while the view is built.
     * refreshMediaChunk walks it and marks only the row equal to the stored value; the four maps
     * below work the same way.
     */
    private val chunkRows = linkedMapOf<MediaChunk, RadioRow>()

    /**
     * Stores first and then refreshes, so the checked row always reflects what is persisted rather
     * than what was tapped.
     */
    private fun setMediaChunk(m: MediaChunk) { aa.mediaChunk = m; refreshMediaChunk() }

    private fun refreshMediaChunk() { chunkRows.forEach { (m, row) -> row.setSelected(aa.mediaChunk == m) } }

    private val voiceChunkRows = linkedMapOf<VoiceChunk, RadioRow>()

    private fun setVoiceChunk(m: VoiceChunk) { aa.voiceChunk = m; refreshVoiceChunk() }

    private fun refreshVoiceChunk() { voiceChunkRows.forEach { (m, row) -> row.setSelected(aa.voiceChunk == m) } }

    private val ttsPrerollRows = linkedMapOf<TtsPreroll, RadioRow>()

    private fun setTtsPreroll(m: TtsPreroll) { aa.ttsPreroll = m; refreshTtsPreroll() }

    private fun refreshTtsPreroll() { ttsPrerollRows.forEach { (m, row) -> row.setSelected(aa.ttsPreroll == m) } }

    private val touchDecimationRows = linkedMapOf<TouchDecimation, RadioRow>()

    private fun setTouchDecimation(m: TouchDecimation) { aa.touchDecimation = m; refreshTouchDecimation() }

    private fun refreshTouchDecimation() { touchDecimationRows.forEach { (m, row) -> row.setSelected(aa.touchDecimation == m) } }

    private val dupDownRows = linkedMapOf<DupDownFilter, RadioRow>()

    private fun setDupDownFilter(m: DupDownFilter) { aa.dupDownFilter = m; refreshDupDownFilter() }

    private fun refreshDupDownFilter() { dupDownRows.forEach { (m, row) -> row.setSelected(aa.dupDownFilter == m) } }

    /**
     * Shorthand so every plain toggle uses the same ToggleRow arguments as the custom-resolution
     * toggle; the callback receives the new checked state.
     */
    private fun row(title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) =
        ToggleRow(ctx, title, sub, checked, 64, false, 16f, 13f, onChange)

    /**
     * Wraps the rows in one card with a divider only between neighbours, so a one-row group gets
     * none and three rows get two.
     */
    private fun group(rows: List<ToggleRow>) = ctx.card().apply {
        rows.forEachIndexed { i, r ->
            if (i > 0) addView(ctx.divider())
            addView(r.view, lp(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    // Certificate set picker; the choice is persisted.
    private fun certCard(): View {
        // Stored keys are lowercase, the segments show them uppercased, and a tapped index maps
        // back to the same list position.
        val sets = listOf("jvc", "hur")
        // lateinit lets the click lambda refer to seg before the constructor call has returned and
        // the variable is assigned.
        lateinit var seg: Segmented
        seg = Segmented(ctx, sets.map { it.uppercase() }, 16f) { i -> aa.certSet = sets[i]; seg.setSelected(i) }
        // Marks the stored choice at build time; after that, a click both persists the key and
        // moves the selection itself.
        seg.setSelected(sets.indexOf(aa.certSet))
        return ctx.vbox(8).apply {
            background = ctx.shape(ctx.clr(R.color.surf), 20)
            pad(ctx, 12, 12, 12, 12)
            addView(seg.view, lp(MATCH_PARENT, WRAP_CONTENT))
            addView(ctx.text(ctx.getString(R.string.set_apply_next), 14f, 400, ctx.clr(R.color.on2)).apply { pad(ctx, 6, 0, 6, 0) })
        }
    }

    /**
     * Widgets of the custom-resolution card, kept as nullable fields so the toggle callback,
     * validateCustom and refreshCustomFromHu can reach them; all are assigned inside
     * customResCard.
     */
    private var customDetail: View? = null
    private var customFromHu: View? = null
    private var customFromHuText: TextView? = null
    private var customErr: TextView? = null
    private var customCalc: View? = null
    private var customWarn: TextView? = null
    /**
     * Value cells of the readout in the fixed order plate, margins, scale, bitrate; validateCustom
     * writes them by index 0 to 3.
     */
    private val customVals = arrayOfNulls<TextView>(4)
    private var customDivider: View? = null

    private fun customResCard(): LinearLayout {
        val card = ctx.card()
        val toggle = ToggleRow(
            ctx,
            ctx.getString(R.string.dev_custom_res_title),
            ctx.getString(R.string.dev_custom_res_sub),
            aa.customRes,
            64,
            false,
            16f,
            13f,
        ) { on ->
            aa.customRes = on
            // Safe calls are used because customDetail and customDivider are only assigned further
            // down in this method.
            customDetail?.visibility = if (on) View.VISIBLE else View.GONE
            customDivider?.visibility = if (on) View.VISIBLE else View.GONE
        }
        card.addView(toggle.view, lp(MATCH_PARENT, WRAP_CONTENT))
        card.addView(ctx.divider().also { customDivider = it })
        // Each field is also kept in a property so validateCustom can read it without being handed
        // the views.
        val wField = customField().also { customWField = it }
        val hField = customField().also { customHField = it }
        val sizeRow = ctx.hbox(8).apply {
            gravity = Gravity.BOTTOM
            // Zero width with weight 1 gives the width and height columns equal shares around the
            // fixed-size multiplication sign.
            addView(column(ctx, ctx.getString(R.string.dev_custom_w), wField), lp(0, WRAP_CONTENT, 1f))
            addView(ctx.text("×", 18f, 500, ctx.clr(R.color.on2)).apply {
                gravity = Gravity.CENTER
            }, ctx.lpDp(WRAP_CONTENT, 52))
            addView(column(ctx, ctx.getString(R.string.dev_custom_h), hField), lp(0, WRAP_CONTENT, 1f))
        }
        // Quick-fill with the last size reported by the head unit.
        val fromHu = ctx.tonalButton("").also { customFromHu = it }
        // Relies on the tonal button's first child being its label TextView; refreshCustomFromHu
        // rewrites that text.
        customFromHuText = fromHu.getChildAt(0) as TextView
        fromHu.setOnClickListener {
            // Suppress the watchers while both fields change, then validate the pair once.
            if (aa.lastHuW > 0 && aa.lastHuH > 0) {
                // Without the flag, setting W would validate it against the old H, and a valid
                // mixed pair such as the new width with the old height would be persisted.
                customUpdating = true
                wField.setText(aa.lastHuW.toString())
                hField.setText(aa.lastHuH.toString())
                customUpdating = false
                validateCustom()
            }
        }
        // Computed readout: plate, margins, scale and bitrate.
        val calc = ctx.vbox(4).also { customCalc = it }
        // Four label ids build four rows; index i ties each label to customVals[i].
        intArrayOf(
            R.string.dev_custom_k_plate, R.string.dev_custom_k_margins,
            R.string.dev_custom_k_scale, R.string.dev_custom_k_bitrate,
        ).forEachIndexed { i, labelId ->
            val v = ctx.text("", 14f, 500).apply { gravity = Gravity.END }
            customVals[i] = v
            calc.addView(ctx.hbox(8).apply {
                addView(ctx.text(ctx.getString(labelId), 14f, 400, ctx.clr(R.color.on2)),
                    lp(0, WRAP_CONTENT, 1f))
                addView(v, lp(WRAP_CONTENT, WRAP_CONTENT))
            }, lp(MATCH_PARENT, WRAP_CONTENT))
        }
        // Error and warning start hidden; validateCustom then shows either the error alone or the
        // readout with any warnings.
        val err = ctx.text("", 14f, 500, ctx.clr(R.color.err)).apply { visibility = View.GONE }
        customErr = err
        val warn = ctx.text("", 13f, 400, ctx.clr(R.color.warn)).apply { visibility = View.GONE }
        customWarn = warn

        val detail = ctx.vbox(10).apply {
            pad(ctx, 16, 12, 16, 14)
            addView(sizeRow, lp(MATCH_PARENT, WRAP_CONTENT))
            addView(ctx.text(ctx.getString(R.string.dev_custom_hint), 13f, 400, ctx.clr(R.color.on2)))
            addView(fromHu, lp(MATCH_PARENT, ctx.dp(52)))
            addView(calc, lp(MATCH_PARENT, WRAP_CONTENT))
            addView(err, lp(MATCH_PARENT, WRAP_CONTENT))
            addView(warn, lp(MATCH_PARENT, WRAP_CONTENT))
            addView(ctx.text(ctx.getString(R.string.dev_custom_note), 13f, 400, ctx.clr(R.color.on2)))
        }
        customDetail = detail
        card.addView(detail, lp(MATCH_PARENT, WRAP_CONTENT))

        // Restore the saved values before the watchers are attached.
        wField.setText(aa.customW.toString())
        hField.setText(aa.customH.toString())
        // One watcher serves both fields; only afterTextChanged acts, and only while
        // customUpdating is false.
        val live = object : TextWatcher {
            override fun afterTextChanged(s: Editable) { if (!customUpdating) validateCustom() }
            override fun beforeTextChanged(s: CharSequence, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence, st: Int, b: Int, c: Int) {}
        }
        wField.addTextChangedListener(live); hField.addTextChangedListener(live)

        // Initial visibility follows the stored flag, since the toggle callback only handles later
        // changes.
        val on = aa.customRes
        customDetail?.visibility = if (on) View.VISIBLE else View.GONE
        customDivider?.visibility = if (on) View.VISIBLE else View.GONE
        // Runs once at build time so the readout or error matches the restored values straight
        // away.
        refreshCustomFromHu(); validateCustom()
        return card
    }

    /**
     * Puts a secondary-coloured label above an input of fixed 52 dp height.
     */
    private fun column(ctx: Context, label: String, field: EditText) =
        ctx.vbox(4).apply {
            addView(ctx.text(label, 13f, 400, ctx.clr(R.color.on2)))
            addView(field, lp(MATCH_PARENT, ctx.dp(52)))
        }

    /**
     * Digits only, at most 4 characters, so a parsed value lies in 0 to 9999 and cannot overflow;
     * an empty field parses as null and becomes 0 in validateCustom.
     */
    private fun customField() = EditText(ctx).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        setTextColor(ctx.clr(R.color.on))
        setHintTextColor(ctx.clr(R.color.on2))
        typeface = ctx.sans(500)
        background = ctx.shape(ctx.clr(R.color.surf2), 14)
        pad(ctx, 16, 0, 16, 0)
        setSingleLine(true)
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(4))
    }

    /**
     * True only while the head-unit button fills both fields; the watcher skips validation during
     * that window.
     */
    private var customUpdating = false
    private var customWField: EditText? = null
    private var customHField: EditText? = null

    /**
     * Hides the quick-fill button unless both reported dimensions are positive, and formats its
     * label from them, e.g. 1280 and 720 into the dev_custom_from_hu string.
     */
    private fun refreshCustomFromHu() {
        val ok = aa.lastHuW > 0 && aa.lastHuH > 0
        customFromHu?.visibility = if (ok) View.VISIBLE else View.GONE
        if (ok) customFromHuText?.text = ctx.getString(R.string.dev_custom_from_hu, aa.lastHuW, aa.lastHuH)
    }

    /**
     * Reads both fields and picks the first error, checking range and oddness before encoder
     * support. It then either shows that error or persists the size and fills the readout and
     * warnings.
     */
    private fun validateCustom() {
        // A missing view or non-numeric text yields 0, which goes through CustomVideoMode.check
        // like any other value.
        val w = customWField?.text?.toString()?.toIntOrNull() ?: 0
        val h = customHField?.text?.toString()?.toIntOrNull() ?: 0

        // check returns null when the pair passes, and only then does the elvis branch ask the
        // encoders; passing that test leaves errRes at 0, meaning no error.
        val errRes = CustomVideoMode.check(w, h)?.let {
            when (it) {
                CustomResError.WIDTH_RANGE -> R.string.dev_custom_err_width
                CustomResError.HEIGHT_RANGE -> R.string.dev_custom_err_height
                CustomResError.ODD -> R.string.dev_custom_err_odd
            }
        } ?: if (!encoderSupports(w, h)) R.string.dev_custom_err_encoder else 0

        // On error the readout and warnings are hidden and nothing is stored, so the preference
        // keeps the last valid pair.
        if (errRes != 0) {
            customErr?.text = ctx.getString(R.string.dev_custom_err_fmt, ctx.getString(errRes))
            customErr?.visibility = View.VISIBLE
            customWarn?.visibility = View.GONE
            customCalc?.visibility = View.GONE
            return
        }
        customErr?.visibility = View.GONE
        aa.customW = w; aa.customH = h   // persist only a valid size
        val m = CustomVideoMode(w, h)

        // The size counts as unscaled when the area equals the output in both dimensions; the
        // scale row then shows the fixed scale-one string instead of m.scale.
        val intact = m.areaW == m.outW && m.areaH == m.outH

        customVals[0]?.text = ctx.getString(R.string.dev_custom_v_size, m.aaW, m.aaH)
        customVals[1]?.text = ctx.getString(R.string.dev_custom_v_size, m.marginW, m.marginH)
        customVals[2]?.text = if (intact) ctx.getString(R.string.dev_custom_v_scale_one)
            else ctx.getString(R.string.dev_custom_v_scale, m.scale)
        // The bitrate is shown in millions, e.g. 8000000 becomes 8.0 before formatting.
        customVals[3]?.text = ctx.getString(R.string.dev_custom_v_bitrate, m.bitrate / 1e6)
        customCalc?.visibility = View.VISIBLE
        val warns = mutableListOf<String>()
        // A side that is not a multiple of 16 adds a warning: 1920 × 1080 warns because 1080 % 16
        // is 8, while 1920 × 1088 does not.
        if (w % 16 != 0 || h % 16 != 0) warns += ctx.getString(R.string.dev_custom_warn_16)
        // Warnings stack one per line and can all appear together; an empty list hides the warning
        // view.
        if (m.scale > 1.3) warns += ctx.getString(R.string.dev_custom_warn_scale)
        if (!aa.transcode) warns += ctx.getString(R.string.dev_custom_warn_transcode)
        customWarn?.text = warns.joinToString("\n")
        customWarn?.visibility = if (warns.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Video capabilities of every regular AVC encoder, computed once on first use. null means the
     * codec list itself threw, while a codec whose capabilities throw is dropped instead of
     * failing the whole list.
     */
    private val avcEncoders: List<MediaCodecInfo.VideoCapabilities>? by lazy {
        try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .filter { it.isEncoder && it.supportedTypes.any { t -> t.equals("video/avc", true) } }
                .mapNotNull {
                    try {
                        it.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities
                    } catch (e: Exception) {
                        null
                    }
                }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns true when detection failed, false when no AVC encoder exists, and otherwise true if
     * any encoder accepts the exact width and height. An exception from one encoder counts as a
     * refusal for that encoder only.
     */
    private fun encoderSupports(w: Int, h: Int): Boolean {
        val caps = avcEncoders ?: return true      // detection failed -> don't block
        if (caps.isEmpty()) return false           // no AVC encoder at all
        return caps.any {
            try {
                it.isSizeSupported(w, h)
            } catch (e: Exception) {
                false
            }
        }
    }

    // Asks for confirmation before clearing the log.
    private fun confirmClear() {
        // Themed dialog; the cancel button just dismisses it.
        AlertDialog.Builder(ctx, R.style.Theme_Headswap_Dialog)
            .setTitle(R.string.dev_clear_title)
            .setMessage(R.string.dev_clear_message)
            .setPositiveButton(R.string.dev_clear_confirm) { _, _ ->
                AppLog.clearRing()
                val old = LogShare.deleteOldLogs(ctx)
                lastLog = "\u0000" // forces the next tick to repaint the log
                Toast.makeText(ctx, ctx.resources.getQuantityString(R.plurals.dev_deleted_old_files, old, old), Toast.LENGTH_SHORT).show()
                // Repaints right away instead of waiting for the next tick.
                tick()
            }
            .setNegativeButton(R.string.dev_clear_cancel, null)
            .show()
    }

    /**
     * Built once when the screen is constructed. Each section is a title followed by its card,
     * rows or buttons, and the whole column is handed to scaffold at the end.
     */
    override val view: View = run {
        val root = ctx.vbox(6).apply { pad(ctx, 16, 4, 16, 24) }

        root.addView(ctx.sectionTitle(ctx.getString(R.string.dev_section_mic)))
        root.addView(
            group(
                listOf(
                    row(
                        ctx.getString(R.string.dev_mic_vr_title),
                        ctx.getString(R.string.dev_mic_vr_sub),
                        aa.micVrStatus,
                    ) { aa.micVrStatus = it },
                ),
            ),
        )

        root.addView(ctx.sectionTitle(ctx.getString(R.string.dev_section_meta)))
        root.addView(
            group(
                listOf(
                    row(
                        ctx.getString(R.string.dev_meta_music_title),
                        ctx.getString(R.string.dev_meta_music_sub),
                        aa.metaMusic,
                    ) { aa.metaMusic = it },
                    row(
                        ctx.getString(R.string.dev_meta_art16k_title),
                        ctx.getString(R.string.dev_meta_art16k_sub),
                        aa.metaArt16k,
                    ) { aa.metaArt16k = it },
                    row(
                        ctx.getString(R.string.dev_meta_navi_title),
                        ctx.getString(R.string.dev_meta_navi_sub),
                        aa.metaNavi,
                    ) { aa.metaNavi = it },
                    row(
                        ctx.getString(R.string.dev_meta_icon_title),
                        ctx.getString(R.string.dev_meta_icon_sub),
                        aa.naviIcon,
                    ) { aa.naviIcon = it },
                    row(
                        ctx.getString(R.string.dev_meta_time_title),
                        ctx.getString(R.string.dev_meta_time_sub),
                        aa.naviTime,
                    ) { aa.naviTime = it },
                    row(
                        ctx.getString(R.string.dev_meta_progress_title),
                        ctx.getString(R.string.dev_meta_progress_sub),
                        aa.progressSeconds,
                    ) { aa.progressSeconds = it },
                ),
            ),
        )

        root.addView(ctx.sectionTitle(ctx.getString(R.string.dev_section_music_chunk)))
        // Adds one RadioRow per enum value in declaration order and registers it in the map first,
        // so the refresh after the note can mark the stored value; the next three pickers repeat
        // this.
        MediaChunk.values().forEach { m ->
            RadioRow(ctx, ctx.getString(m.titleRes), "") { setMediaChunk(m) }
                .also { chunkRows[m] = it }.let { root.addView(it.view, lp(MATCH_PARENT, WRAP_CONTENT)) }
        }
        root.addView(ctx.text(ctx.getString(R.string.dev_music_chunk_note), 13f, 400, ctx.clr(R.color.on2)),
            lp(WRAP_CONTENT, WRAP_CONTENT).margins(ctx, 8, 2, 8, 0))
        refreshMediaChunk()

        root.addView(ctx.sectionTitle(ctx.getString(R.string.dev_section_voice_chunk)))
        VoiceChunk.values().forEach { m ->
            RadioRow(ctx, ctx.getString(m.titleRes), "") { setVoiceChunk(m) }
                .also { voiceChunkRows[m] = it }.let { root.addView(it.view, lp(MATCH_PARENT, WRAP_CONTENT)) }
        }
        root.addView(ctx.text(ctx.getString(R.string.dev_voice_chunk_note), 13f, 400, ctx.clr(R.color.on2)),
            lp(WRAP_CONTENT, WRAP_CONTENT).margins(ctx, 8, 2, 8, 0))
        refreshVoiceChunk()

        root.addView(ctx.sectionTitle(ctx.getString(R.string.dev_section_tts_preroll)))
        TtsPreroll.values().forEach { m ->
            RadioRow(ctx, ctx.getString(m.titleRes), "") { setTtsPreroll(m) }
                .also { ttsPrerollRows[m] = it }.let { root.addView(it.view, lp(MATCH_PARENT, WRAP_CONTENT)) }
        }
        root.addView(ctx.text(ctx.getString(R.string.dev_tts_preroll_note), 13f, 400, ctx.clr(R.color.on2)),
            lp(WRAP_CONTENT, WRAP_CONTENT).margins(ctx, 8, 2, 8, 0))
        refreshTtsPreroll()

        root.addView(ctx.sectionTitle(ctx.getString(R.string.dev_section_touch_decimation)))
        TouchDecimation.values().forEach { m ->
            RadioRow(ctx, ctx.getString(m.titleRes), "") { setTouchDecimation(m) }
                .also { touchDecimationRows[m] = it }.let { root.addView(it.view, lp(MATCH_PARENT, WRAP_CONTENT)) }
        }
        root.addView(ctx.text(ctx.getString(R.string.dev_touch_decimation_note), 13f, 400, ctx.clr(R.color.on2)),
            lp(WRAP_CONTENT, WRAP_CONTENT).margins(ctx, 8, 2, 8, 0))
        refreshTouchDecimation()

        // This volume-swipe toggle sits under the touch decimation section without a title of its
        // own.
        root.addView(
            group(
                listOf(
                    row(
                        ctx.getString(R.string.dev_volume_swipe_title),
                        ctx.getString(R.string.dev_volume_swipe_sub),
                        aa.volumeSwipe,
                    ) { aa.volumeSwipe = it },
                ),
            ),
        )

        root.addView(ctx.sectionTitle(ctx.getString(R.string.dev_section_dup_down)))
        DupDownFilter.values().forEach { m ->
            RadioRow(ctx, ctx.getString(m.titleRes), "") { setDupDownFilter(m) }
                .also { dupDownRows[m] = it }.let { root.addView(it.view, lp(MATCH_PARENT, WRAP_CONTENT)) }
        }
        root.addView(ctx.text(ctx.getString(R.string.dev_dup_down_note), 13f, 400, ctx.clr(R.color.on2)),
            lp(WRAP_CONTENT, WRAP_CONTENT).margins(ctx, 8, 2, 8, 0))
        refreshDupDownFilter()

        root.addView(ctx.sectionTitle(ctx.getString(R.string.dev_section_video)))
        root.addView(
            group(
                listOf(
                    row(
                        ctx.getString(R.string.dev_own_idr_title),
                        ctx.getString(R.string.dev_own_idr_sub),
                        aa.ownIdr,
                    ) { aa.ownIdr = it },
                    row(
                        ctx.getString(R.string.dev_video_time_ms_title),
                        ctx.getString(R.string.dev_video_time_ms_sub),
                        aa.videoTimeMs,
                    ) { aa.videoTimeMs = it },
                ),
            ),
        )
        // Built after the video toggles; its fields and validation flow live in customResCard.
        root.addView(customResCard())

        root.addView(ctx.sectionTitle(ctx.getString(R.string.set_cert)))
        root.addView(certCard())

        root.addView(ctx.sectionTitle(ctx.getString(R.string.dev_section_desktop)))
        // The status-bar toggle goes through LauncherModel.chooseHideStatusBar rather than writing
        // LauncherPrefs directly.
        val desktopRows = mutableListOf(
            row(ctx.getString(R.string.dev_hide_status_title), ctx.getString(R.string.dev_hide_status_sub), LauncherPrefs(ctx).hideStatusBar) { LauncherModel.chooseHideStatusBar(ctx, it) },
        )
        // The VDM host row appears only when VdmHostPolicy allows opt-in for the running SDK
        // level; a change writes the stored preference and VdmDesktop.hostOnAndroid16 together.
        if (VdmHostPolicy.optInAvailable(Build.VERSION.SDK_INT)) {
            desktopRows += row(
                ctx.getString(R.string.dev_vdm_host_title),
                ctx.getString(R.string.dev_vdm_host_sub),
                DexPrefs(ctx).vdmHostOnAndroid16,
            ) { DexPrefs(ctx).vdmHostOnAndroid16 = it; VdmDesktop.hostOnAndroid16 = it }
        }
        root.addView(group(desktopRows))

        root.addView(ctx.sectionTitle(ctx.getString(R.string.dev_section_actions)))
        // Label and action pairs; their order here is the on-screen order, two per row.
        val actions = listOf<Pair<String, () -> Unit>>(
            ctx.getString(R.string.dev_action_scan) to { Actions.scan(ctx, "кнопка") },
            ctx.getString(R.string.dev_action_stop_bridge) to { Actions.stopBridge(ctx) },
            ctx.getString(R.string.dev_action_aa_settings) to { Actions.openAaSettings(ctx) },
            ctx.getString(R.string.dev_action_check_server) to { Actions.checkServer(ctx) },
            ctx.getString(R.string.dev_action_aa_selftest) to { Actions.aaSelftest(ctx) },
            ctx.getString(R.string.dev_action_mic_test) to { Actions.micTest(ctx) },
        )
        // Six actions give three full rows. With an odd count, the last row gets an empty weighted
        // View so its single button keeps half the width.
        actions.chunked(2).forEach { pair ->
            root.addView(ctx.hbox(8).apply {
                pair.forEach { (label, onClick) ->
                    addView(ctx.tonalButton(label).also { it.setOnClickListener { onClick() } },
                        lp(0, ctx.dp(52), 1f))
                }
                if (pair.size == 1) addView(View(ctx), lp(0, ctx.dp(52), 1f))
            }, lp(MATCH_PARENT, WRAP_CONTENT))
        }

        root.addView(ctx.sectionTitle(ctx.getString(R.string.dev_section_status)))
        // Selectable so the status can be copied; tick overwrites the text on every call.
        statusView = ctx.text("", 12f, 400, ctx.clr(R.color.on), true).apply {
            setLineHeight(ctx.dp(18))
            background = ctx.shape(ctx.clr(R.color.surf), 16)
            pad(ctx, 14, 12, 14, 12); setTextIsSelectable(true)
        }
        root.addView(statusView, lp(MATCH_PARENT, WRAP_CONTENT))

        root.addView(ctx.hbox().apply {
            pad(ctx, 8, 12, 8, 4)
            addView(ctx.text(ctx.getString(R.string.dev_section_log), 14f, 600, ctx.clr(R.color.acc)), lp(0, WRAP_CONTENT, 1f))
            logMeta = ctx.text("", 13f, 400, ctx.clr(R.color.on2)); addView(logMeta)
        }, lp(MATCH_PARENT, WRAP_CONTENT))

        logView = ctx.text("", 11f, 400, ctx.clr(R.color.on2), true).apply {
            setLineHeight(ctx.dp(17))
        }
        root.addView(ScrollView(ctx).also { sv ->
            logScroll = sv
            sv.background = ctx.shape(ctx.clr(R.color.surf), 16)
            sv.pad(ctx, 14, 12, 14, 12)
            sv.clipToPadding = false; sv.addView(logView)
            // Keep the outer scroll container from stealing drags that start inside the log.
            sv.setOnTouchListener { v, e ->
                if (e.actionMasked == MotionEvent.ACTION_DOWN) v.parent.requestDisallowInterceptTouchEvent(true)
                false
            }
        }, ctx.lpDp(MATCH_PARENT, 330))

        // Share, save-as-zip and clear act on the log through LogShare, and clear asks first via
        // confirmClear.
        root.addView(ctx.primaryButton(ctx.getString(R.string.dev_log_share), R.drawable.ic_share, 56, 17f).also { it.setOnClickListener { LogShare.shareLog(ctx) } }, lp(MATCH_PARENT, ctx.dp(56)).margins(ctx, 0, 8))
        root.addView(ctx.hbox(8).apply {
            addView(ctx.outlineButton(ctx.getString(R.string.dev_log_save_zip), 0, 48, 15f).also { it.setOnClickListener { LogShare.saveZip(ctx) } }, lp(0, ctx.dp(48), 1f))
            addView(ctx.outlineButton(ctx.getString(R.string.dev_log_clear), 0, 48, 15f).also { it.setOnClickListener { confirmClear() } }, lp(0, ctx.dp(48), 1f))
        }, lp(MATCH_PARENT, WRAP_CONTENT))
        root.addView(ctx.text(ctx.getString(R.string.dev_log_archive_note), 13f, 400, ctx.clr(R.color.on2)).apply { setLineHeight(ctx.dp(18)) },
            lp(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 8, 4, 8, 0))

        root.addView(ctx.sectionTitle(ctx.getString(R.string.dev_section_notes)))
        root.addView(ctx.vbox(10).apply {
            background = ctx.shape(ctx.clr(R.color.surf), 20); pad(ctx, 16, 14, 16, 14)
            addView(ctx.text(ctx.getString(R.string.dev_notes_adb), 14f, 400, ctx.clr(R.color.on2)).apply { setLineHeight(ctx.dp(20)) })
            addView(ctx.tonalButton(ctx.getString(R.string.dev_open_dev_settings)).also {
                it.setOnClickListener {
                    try {
                        // The new-task flag allows starting from a context that is not an
                        // activity; any exception, such as a missing settings screen, becomes a
                        // toast naming the exception class.
                        ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                        Toast.makeText(ctx, ctx.getString(R.string.dev_open_failed, e.javaClass.simpleName), Toast.LENGTH_SHORT).show()
                    }
                }
            }, lp(MATCH_PARENT, ctx.dp(52)))
        }, lp(MATCH_PARENT, WRAP_CONTENT))

        // scaffold wraps root with the title and a back action calling host.back(), and its result
        // becomes the screen's view.
        ctx.scaffold(ctx.getString(R.string.dev_title), { host.back() }, root)
    }

    /**
     * Assigned inside the view block. lastLog's initializer runs after that block because it is
     * declared later, so it starts empty.
     */
    private lateinit var statusView: TextView
    private lateinit var logView: TextView
    private lateinit var logMeta: TextView
    private lateinit var logScroll: ScrollView
    private var lastLog = ""

    /**
     * The head-unit size may have changed since the screen was built, so the button is refreshed;
     * the sentinel makes tick repaint the log even if its text is unchanged.
     */
    override fun onShow() {
        refreshCustomFromHu()
        lastLog = "\u0000"
        tick()
    }

    /**
     * The status text is rebuilt on every call, while the log, its line count and the file size
     * are repainted only when the joined lines differ from lastLog.
     */
    override fun tick() {
        statusView.text = CarLifeState.summary() + "\n" + AaState.summary()
        val lines = AppLog.lastLines()
        val joined = lines.joinToString("\n")
        if (joined != lastLog) {
            lastLog = joined
            logMeta.text = ctx.getString(
                R.string.dev_log_meta,
                ctx.resources.getQuantityString(R.plurals.dev_log_lines, lines.size, lines.size),
                LogShare.sizeText(ctx, AppLog.getFile()),
            )
            // Keep following the tail only if the view was already near the bottom.
            val atBottom = logScroll.scrollY + logScroll.height + ctx.dp(40) >= logView.height
            logView.text = colorize(lines)
            // Posted so the scroll happens after the new text has been laid out.
            if (atBottom) logScroll.post { logScroll.fullScroll(ScrollView.FOCUS_DOWN) }
        }
    }

    /**
     * Builds one spannable with each line coloured by severity, where error beats warning, warning
     * beats OK, and anything else gets the normal text colour. For example, a line containing both
     * FAIL and OK gets the error colour.
     */
    private fun colorize(lines: List<String>): CharSequence {
        // Uses the secondary colour with its alpha replaced by 0xBF, about 75% opacity.
        val ts = (0xBF000000.toInt() or (ctx.clr(R.color.on2) and 0xFFFFFF))
        val sb = SpannableStringBuilder()
        lines.forEachIndexed { i, line ->
            if (i > 0) sb.append('\n')
            // A 12-char timestamp prefix is dimmed; severity is judged on the rest of the line only.
            val tsLen = if (line.length > 13 && line[2] == ':' && line[12] == ' ') 12 else 0
            val start = sb.length
            sb.append(line)
            if (tsLen > 0) sb.setSpan(ForegroundColorSpan(ts), start, start + tsLen, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
            val body = line.substring(tsLen)
            sb.setSpan(
                ForegroundColorSpan(
                    when {
                        ERR_RE in body -> ctx.clr(R.color.err)
                        WARN_RE in body -> ctx.clr(R.color.warn)
                        OK_RE in body -> ctx.clr(R.color.ok)
                        else -> ctx.clr(R.color.on)
                    },
                ),
                start + tsLen, sb.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return sb
    }

    /**
     * Each pattern is tested anywhere in a line body through the in operator, and they mix English
     * and Russian markers.
     */
    private companion object {
        val ERR_RE = Regex("ERROR|ОШИБКА|FAIL|упал|Exception")
        val WARN_RE = Regex("ОТКАТ|потерян|не пришёл|недоступен|не вышло|!!!|не удалось|отброшен")
        /**
         * \b keeps OK from matching inside longer words such as TOKEN, while the other
         * alternatives match as plain substrings.
         */
        val OK_RE = Regex("\\bOK\\b|загружен|подключена|первый IDR|успеш")
    }
}
