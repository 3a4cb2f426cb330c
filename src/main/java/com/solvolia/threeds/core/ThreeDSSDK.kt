package com.solvolia.threeds.core

import com.privador.android.sdk.PrivaDor2ServiceImpl

import org.emvco.threeds.core.ThreeDS2Service

/**
 * Holds the 3DS SDK service that the widget works with.
 */
class ThreeDSSDK {
    private val service = PrivaDor2ServiceImpl()

    fun threeDS2Service(): ThreeDS2Service = service
}
