/*
 * Forwards only user-made SeekBar moves to the callback, shifting progress by min so a zero-based
 * bar covers another range.
 */
package com.torravel.headswap.ui

import android.widget.SeekBar

class EqSliderSeekListener(private val onChange: (Int) -> Unit, private val min: Int) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        // For example, progress 15 with min -12 reports 3.
        if (fromUser) onChange(progress + min)
    }
    override fun onStartTrackingTouch(sb: SeekBar) {}
    override fun onStopTrackingTouch(sb: SeekBar) {}
}
