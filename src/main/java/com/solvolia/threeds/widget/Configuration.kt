/*
 * Holds the settings for the challenge widget: the gateway endpoint, the host activity and
 * optional callbacks, directory server values, timeout, UI customization and connection factory.
 * Builder gathers the optional values through chained setters, and build then passes them with the
 * two required values to the constructor.
 */
package com.solvolia.threeds.widget

import android.app.Activity

import org.emvco.threeds.core.ui.UiCustomization

import java.lang.ref.WeakReference

/**
 * Configuration class for the challenge widget
 * @param endpoint API GW url
 * @param placeholder the activity use to place the challenge UI
 */
class Configuration constructor(
        val endpoint: String,
        placeholder: Activity,
        var callbacks: ThreeDSCallbacks? = null,
        var dsIdentifier: String? = null,
        val config: DsConfig? = null,
        var timeout: Long = DEFAULT_TIMEOUT,
        var uiCustomization: UiCustomization? = null,
        val httpFactory: INdsConnectionFactory = HttpURLConnectionFactory()
) {
    /**
     * The activity is held only weakly, so this object does not keep it alive; get() returns null
     * once the activity is collected, so readers must handle null.
     */
    internal val weakPlaceHolder = WeakReference(placeholder)

    companion object {
        // Used by both the constructor and Builder whenever no timeout is given.
        const val DEFAULT_TIMEOUT: Long = 30
    }

    class Builder {
        private var callbacks: ThreeDSCallbacks? = null
        private var config: DsConfig? = null
        private var dsIdentifier: String? = null
        private var uiCustomization: UiCustomization? = null
        private var timeout: Long = DEFAULT_TIMEOUT
        /**
         * Each Builder creates its own HttpURLConnectionFactory unless setHttpFactory replaces it.
         */
        private var httpFactory: INdsConnectionFactory = HttpURLConnectionFactory()

        fun setCallbacks(callbacks: ThreeDSCallbacks): Builder {
            this.callbacks = callbacks
            return this
        }

        /**
         * Directory Server identifier
         */
        fun setDsIdentifier(dsIdentifier: String): Builder {
            this.dsIdentifier = dsIdentifier
            return this
        }

        fun setConfig(config: DsConfig): Builder {
            this.config = config
            return this
        }

        /**
         * define total connection timeout
         */
        fun setTimeout(timeout: Long): Builder {
            // No range check is done, so zero or negative values are stored as given.
            this.timeout = timeout
            return this
        }

        /**
         * sdk UI customization
         */
        fun setUiCustomization(uiCustomization: UiCustomization): Builder {
            this.uiCustomization = uiCustomization
            return this
        }

        /**
         * http connection factory
         */
        fun setHttpFactory(httpFactory: INdsConnectionFactory): Builder {
            this.httpFactory = httpFactory
            return this
        }

        fun build(endpoint: String, placeholder: Activity): Configuration {
            // The arguments are positional, so their order must track the constructor's parameter
            // order.
            return Configuration(endpoint, placeholder, callbacks, dsIdentifier, config, timeout, uiCustomization, httpFactory)
        }
    }
}
