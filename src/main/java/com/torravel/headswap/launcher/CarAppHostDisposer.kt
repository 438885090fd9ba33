/*
 * A stateless DisposableEffectResult whose dispose only passes null to CarAppHost.setOnChange.
 */
package com.torravel.headswap.launcher

import androidx.compose.runtime.DisposableEffectResult
import com.torravel.headswap.carapp.CarAppHost

// Detaches the change listener from CarAppHost when the effect leaves the composition.
class CarAppHostDisposer : DisposableEffectResult {
    override fun dispose() = CarAppHost.setOnChange(null)
}
