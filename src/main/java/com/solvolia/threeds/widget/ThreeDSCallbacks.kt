/*
 * Groups the app's hooks by widget step. Each hook is a mutable IConsumer that starts as a no-op,
 * so the widget can call any of them without null checks, and the app replaces only the ones it
 * needs.
 */
package com.solvolia.threeds.widget

import com.solvolia.nudetect.AuthenticationResponse
import com.solvolia.nudetect.Error
import com.solvolia.nudetect.IConsumer
import com.solvolia.nudetect.SupportedVersionsResponse
import com.solvolia.nudetect.WidgetOutcomeMessage

import org.emvco.threeds.core.AuthenticationRequestParameters

/**
 * The app's callbacks for each step of the widget; a callback does nothing until the app sets it.
 */
class ThreeDSCallbacks {
    val transaction = TransactionCallbacks()
    val supportedVersions = SupportedVersionsCallbacks()
    val httpConnection = HttpConnectionCallbacks()
    val authenticate = AuthenticateCallbacks()
    val challenge = ChallengeCallbacks()

    class TransactionCallbacks {
        var error = IConsumer<Error> { }
    }

    class SupportedVersionsCallbacks {
        /**
         * The Void type means this call carries no data. It only marks the start of the
         * supported-versions step.
         */
        var before = IConsumer<Void> { }
        var after = IConsumer<SupportedVersionsResponse> { }
    }

    class HttpConnectionCallbacks {
        /**
         * The ThreeDSRequest given here has a mutable bodyMap and headers map, and encodedBody is
         * rebuilt from bodyMap each time it is read.
         */
        var before = IConsumer<ThreeDSRequest> { }
        var after = IConsumer<ThreeDSResponse> { }
    }

    class AuthenticateCallbacks {
        var before = IConsumer<AuthenticationRequestParameters> { }
        var after = IConsumer<AuthenticationResponse> { }
    }

    class ChallengeCallbacks {
        /**
         * The outcome message carries the transaction status read from the final JSON.
         */
        var completed = IConsumer<WidgetOutcomeMessage> { }
    }
}
