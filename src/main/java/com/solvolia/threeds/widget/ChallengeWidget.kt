/*
 * Turns a Configuration into one authentication run. authenticate finds the host activity, listens
 * on the local broadcast bus for the 3DS SDK's init outcome, and only then starts the SDK's
 * initialisation. The receiver hands success to Authenticator and failure to the app's error
 * callback. Registering first means an outcome broadcast sent while initialize runs is not missed.
 */
package com.solvolia.threeds.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.privador.android.sdk.PrivaDor2ServiceImpl
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.core.ThreeDSSDK
import com.solvolia.threeds.widget.internal.Authenticator

import java.util.Locale

/**
 * Starts the challenge widget for a [Configuration]: initialises the 3DS SDK with the configured directory
 * servers and UI customization, waits until it is ready and runs the authentication through the API GW endpoint.
 */
class ChallengeWidget(private val configuration: Configuration) {
    private val sdk = ThreeDSSDK()

    fun authenticate(api: String) {
        // Without app callbacks a default set is used, and its consumers do nothing, so errors are
        // then dropped.
        val callbacks = configuration.callbacks ?: ThreeDSCallbacks()
        val activity = configuration.weakPlaceHolder.get()
        // The activity is held weakly. Once it is collected, the run ends with an
        // activity-not-found error before any receiver is registered.
        if (activity == null) {
            callbacks.transaction.error.accept(Authenticator.generateError(StatusMsg.ACTIVITY_NOT_FOUND))
            return
        }

        val broadcasts = LocalBroadcastManager.getInstance(activity)
        broadcasts.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Unregistering on the first broadcast makes the receiver one-shot, so a later
                // init broadcast cannot start a second authentication.
                broadcasts.unregisterReceiver(this)
                if (intent.action == PrivaDor2ServiceImpl.ACTION_INIT_SUCCESS) {
                    Authenticator(configuration.endpoint, activity, callbacks, configuration.httpFactory)
                            .authenticate(sdk, api, configuration.dsIdentifier, configuration.timeout)
                } else {
                    callbacks.transaction.error.accept(Authenticator.generateError(StatusMsg.THREE_DSSDK_INITIALIZATION_FAILURE))
                }
            }
        }, IntentFilter(PrivaDor2ServiceImpl.ACTION_INIT_SUCCESS).apply { addAction(PrivaDor2ServiceImpl.ACTION_INIT_ERROR) })
        // A missing directory server config falls back to an empty DsConfig. The language tag
        // comes from the device's default locale.
        sdk.threeDS2Service().initialize(activity, configuration.config ?: DsConfig(), Locale.getDefault().toLanguageTag(),
                configuration.uiCustomization)
    }
}
