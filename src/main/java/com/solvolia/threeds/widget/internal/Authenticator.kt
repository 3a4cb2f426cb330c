/*
 * Runs a 3-D Secure authentication against a server host and reports the outcome through
 * ThreeDSCallbacks. If no directory server identifier is given, it first fetches supported
 * versions to learn one. It then creates an SDK transaction with a progress dialog and posts the
 * authentication request. It reads the response and either finishes frictionlessly, fails, or runs
 * a challenge whose result is posted as a final message. Every network step goes through
 * NetworkService with a continuation, and each response is validated, handed to
 * httpConnection.after, checked with getError and only then decoded. The fields mTransaction,
 * mDialog and mTimeout are shared by all of these steps.
 */
package com.solvolia.threeds.widget.internal

import android.app.Activity
import android.app.AlertDialog

import com.solvolia.nudetect.AuthenticationResponse
import com.solvolia.nudetect.BooleanYesNo
import com.solvolia.nudetect.Error
import com.solvolia.nudetect.ErrorCode
import com.solvolia.nudetect.ErrorComponent
import com.solvolia.nudetect.IConsumer
import com.solvolia.nudetect.MessageVersionType
import com.solvolia.nudetect.MsgType
import com.solvolia.nudetect.SupportedVersionsResponse
import com.solvolia.nudetect.TransactionStatus
import com.solvolia.nudetect.UUID
import com.solvolia.nudetect.WidgetOutcomeMessage
import com.solvolia.nudetect.exceptions.JsonDecodeException
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.core.ThreeDSSDK
import com.solvolia.threeds.widget.Configuration
import com.solvolia.threeds.widget.INdsConnectionFactory
import com.solvolia.threeds.widget.ThreeDSCallbacks
import com.solvolia.threeds.widget.ThreeDSRequest
import com.solvolia.threeds.widget.ThreeDSResponse
import org.emvco.threeds.core.ChallengeParameters
import org.emvco.threeds.core.ChallengeStatusReceiver
import org.emvco.threeds.core.CompletionEvent
import org.emvco.threeds.core.ProtocolErrorEvent
import org.emvco.threeds.core.RuntimeErrorEvent
import org.emvco.threeds.core.Transaction
import org.emvco.threeds.core.exceptions.InvalidInputException
import org.emvco.threeds.core.exceptions.SDKNotInitializedException
import org.emvco.threeds.core.exceptions.SDKRuntimeException

/**
 * One instance holds a single transaction and dialog at a time, so overlapping authenticate calls
 * on the same instance would overwrite both.
 */
class Authenticator(
        private val host: String,
        private val activity: Activity,
        private val mAuthCallbacks: ThreeDSCallbacks,
        httpFactory: INdsConnectionFactory) {

    /**
     * Read once at construction; every failure path in this class reports through this consumer.
     */
    private val mErrorCallback: IConsumer<Error> = mAuthCallbacks.transaction.error
    /**
     * Assigned only in createTransaction; runTransaction reads it only after createTransaction
     * returned true, and every later step runs after that point.
     */
    private lateinit var mTransaction: Transaction
    private val networkService: NetworkService = NetworkService(httpFactory)
    /**
     * Null until a transaction supplies its progress view; dismissDialog tolerates null.
     */
    private var mDialog: AlertDialog? = null
    /**
     * Overwritten by authenticate and reused for each request, the sdkMaxTimeout field and the
     * challenge timeout.
     */
    private var mTimeout: Long = Configuration.DEFAULT_TIMEOUT

    /**
     * With a null dsIdentifier, a supported-versions request must succeed before runTransaction
     * runs; otherwise the given identifier is used directly and no server transaction ID is sent.
     */
    fun authenticate(sdk: ThreeDSSDK, api: String, dsIdentifier: String?, timeout: Long) {
        mTimeout = timeout
        val svBeforeCallback = mAuthCallbacks.supportedVersions.before
        val svAfterCallback = mAuthCallbacks.supportedVersions.after
        svBeforeCallback.accept(null)
        if (dsIdentifier == null) {
            // The body starts empty so the httpConnection.before callback can supply headers and
            // body; if it leaves encodedBody null, nothing is sent and no outcome callback fires.
            val threeDSRequest = ThreeDSRequest("")
            mAuthCallbacks.httpConnection.before.accept(threeDSRequest)
            threeDSRequest.encodedBody?.also {
                networkService.init(host, threeDSRequest.headers, api, mTimeout, it, object : NetworkService.Continuation<NetworkService.Response> {
                    override fun resumeWith(result: Result<NetworkService.Response>) {
                        if (result.isSuccess) {
                            // When the validation callback rejects the data, processing stops
                            // silently; that path fires neither the error callback nor the after
                            // callbacks.
                            val validSupportedVersionsResponse = result.getOrNull()!!.data
                                    .takeIf { validateJsonMapWithCallback(it, mAuthCallbacks) }
                            validSupportedVersionsResponse?.also {
                                val supportedVersionsThreeDSResponse = ThreeDSResponse(it, result.getOrNull()!!.headers.toMap())
                                mAuthCallbacks.httpConnection.after.accept(supportedVersionsThreeDSResponse)
                                supportedVersionsThreeDSResponse.decodedBody.also {
                                    // An error-shaped body is reported as is and stops the flow
                                    // before any transaction exists.
                                    val error = getError(it)
                                    if (error != null) {
                                        mErrorCallback.accept(error)
                                    } else {
                                        val supportedVersionsResponse = SupportedVersionsResponse.fromMap(it)
                                        when {
                                            // The server transaction ID from this response is
                                            // carried into the authentication request.
                                            supportedVersionsResponse.hasDsIdentifier() -> {
                                                svAfterCallback.accept(supportedVersionsResponse)
                                                runTransaction(sdk, api, supportedVersionsResponse.dsIdentifier, supportedVersionsResponse.threeDSServerTransID)
                                            }
                                            else -> mErrorCallback.accept(generateError(StatusMsg.MISSING_DS_ID))
                                        }
                                    }
                                }
                            }
                        }

                        // A failed request dismisses any dialog, which is a no-op here unless an
                        // earlier transaction left one, and reports a widget error.
                        result.exceptionOrNull()?.run {
                            dismissDialog()
                            mErrorCallback.accept(generateError(getNormalizedMessage()))
                        }
                    }
                })
            }
        } else {
            // A minimal response holding only the identifier lets svAfterCallback fire the same
            // way as in the network branch.
            val supportedVersionsResponse = SupportedVersionsResponse()
            supportedVersionsResponse.dsIdentifier = dsIdentifier

            svAfterCallback.accept(supportedVersionsResponse)
            runTransaction(sdk, api, dsIdentifier, null)
        }
    }

    /**
     * Returns false only after reporting the failure, so callers need only stop.
     */
    private fun createTransaction(sdk: ThreeDSSDK, dsId: String): Boolean {
        try {
            // Every transaction in this class uses the fixed 2.1.0 message version.
            mTransaction = sdk.threeDS2Service().createTransaction(dsId, MESSAGE_VERSION)
            // The dialog is shown before any authentication traffic and stays up until a response
            // or failure dismisses it.
            mDialog = mTransaction.getProgressView(activity)
            mDialog?.show()
        } catch (e: SDKNotInitializedException) {
            mErrorCallback.accept(generateError(StatusMsg.CREATE_TRANSACTION_FAILURE))
            return false
        } catch (e: InvalidInputException) {
            mErrorCallback.accept(generateError(e.message))
            return false
        } catch (e: SDKRuntimeException) {
            mErrorCallback.accept(generateError(e.message))
            return false
        }

        return true
    }

    /**
     * threeDSServerTransID is null when the caller supplied the directory server identifier.
     */
    private fun runTransaction(sdk: ThreeDSSDK, api: String, dsId: String, threeDSServerTransID: UUID?) {
        val transactionCreated = createTransaction(sdk, dsId)

        if (!transactionCreated) return

        val authenticationRequestParameters = mTransaction.authenticationRequestParameters
        // Zero-pads to at least two digits: a timeout of 5 becomes "05", while 30 stays "30" and
        // 120 stays "120".
        authenticationRequestParameters.sdkMaxTimeout = String.format("%02d", mTimeout)
        authenticationRequestParameters.threeDSServerTransID = threeDSServerTransID?.value

        // Runs before serialization, so changes the callback makes to the parameters reach the
        // request body.
        mAuthCallbacks.authenticate.before.accept(authenticationRequestParameters)
        val validAuthenticationRequest = authenticationRequestParameters.toJson()
                .takeIf { validateJsonMapWithCallback(it, mAuthCallbacks) }

        validAuthenticationRequest?.also {
            val threeDSRequest = ThreeDSRequest(it)
            mAuthCallbacks.httpConnection.before.accept(threeDSRequest)
            threeDSRequest.encodedBody?.also {
                networkService.challengeRequest(host, threeDSRequest.headers, api, mTimeout, it, object : NetworkService.Continuation<NetworkService.Response> {
                    override fun resumeWith(result: Result<NetworkService.Response>) {
                        if (result.isSuccess) {
                            val validAuthenticationResponse = result.getOrNull()!!.data
                                    .takeIf { validateJsonMapWithCallback(it, mAuthCallbacks) }
                            validAuthenticationResponse?.also {
                                val authenticationThreeDSResponse = ThreeDSResponse(it, result.getOrNull()!!.headers.toMap())
                                mAuthCallbacks.httpConnection.after.accept(authenticationThreeDSResponse)
                                authenticationThreeDSResponse.decodedBody.also {
                                    val error = getError(it)
                                    if (error != null) {
                                        // An error body ends the flow, so the transaction is
                                        // closed before reporting.
                                        mTransaction.close()
                                        mErrorCallback.accept(error)
                                    } else {
                                        val authenticationResponse = AuthenticationResponse.fromMap(it)
                                        analyzeARes(authenticationResponse, api)
                                    }
                                }
                            }
                            // Dismissed after any successful HTTP result, valid or not; by then
                            // analyzeARes has already been called for a decodable response.
                            dismissDialog()
                        }
                        // Transport failure closes the transaction as well as the dialog, unlike
                        // the supported-versions failure where none exists yet.
                        result.exceptionOrNull()?.run {
                            mTransaction.close()
                            dismissDialog()
                            mErrorCallback.accept(generateError(getNormalizedMessage()))
                        }
                    }
                })
            }
        }
    }

    /**
     * Routes on transStatus: SUCCESS finishes without a challenge, CHALLENGE_REQUIRED starts one,
     * and any other value becomes an error.
     */
    private fun analyzeARes(aRes: AuthenticationResponse, api: String) {
        mAuthCallbacks.authenticate.after.accept(aRes)

        // A response without transStatus cannot be routed, so it is treated as an error.
        if (!aRes.hasTransStatus()) {
            mTransaction.close()
            mErrorCallback.accept(generateError(StatusMsg.A_RES_ERROR))
            return
        }

        val transStatus = aRes.transStatus
        if (transStatus == TransactionStatus.SUCCESS) {
            mTransaction.close()
            // The frictionless outcome carries only the status, with no transaction IDs copied
            // from the response.
            val transactionMessage = WidgetOutcomeMessage()
            transactionMessage.transStatus = TransactionStatus.SUCCESS
            mAuthCallbacks.challenge.completed.accept(transactionMessage)
        } else if (transStatus == TransactionStatus.CHALLENGE_REQUIRED) {
            generateChallenge(createChallengeParameters(aRes), api)
        } else {
            // A missing ACS URL gets its own detail; otherwise the detail is the general flow
            // error.
            val errorDetail = when {
                !aRes.hasAcsURL() -> StatusMsg.MISSING_ACS_URL
                else -> StatusMsg.GENERAL_THREE_DS_FLOW_ERROR_MESSAGE
            }

            // Unlike generateError, this blames the 3DS server component with message type A_RES
            // and copies the response's transaction IDs and version.
            val error = Error().apply {
                errorCode = ErrorCode.TRANSIENT_SYSTEM_FAILURE
                errorComponent = ErrorComponent.THREEDS_SERVER
                messageType = MsgType.A_RES
                errorDescription = StatusMsg.THREE_DS_FAILURE.toString()
                setErrorDetail(errorDetail.toString())
                acsTransID = aRes.acsTransID
                dsTransID = aRes.dsTransID
                sdkTransID = aRes.sdkTransID
                messageVersion = aRes.messageVersion
            }

            mTransaction.close()
            mErrorCallback.accept(error)
        }
    }

    /**
     * Cancellation still posts a final message to the server, with status NOT_AUTHENTICATED and no
     * challengeCompletionInd.
     */
    private fun handleChallengeCancellation(challengeParameters: ChallengeParameters, api: String) {
        val threeDSRequest = ThreeDSRequest("")
        NetworkService.prepareFinalCRes(threeDSRequest, challengeParameters, MESSAGE_VERSION)
        threeDSRequest.bodyMap.put("transStatus", TransactionStatus.NOT_AUTHENTICATED.toString())
        handleFinalCRes(threeDSRequest, api)
    }

    /**
     * Completion forwards the status from the SDK event and marks the challenge as completed with
     * YES.
     */
    private fun handleChallengeCompletion(challengeParameters: ChallengeParameters, event: CompletionEvent, api: String) {
        val threeDSRequest = ThreeDSRequest("")
        NetworkService.prepareFinalCRes(threeDSRequest, challengeParameters, MESSAGE_VERSION)
        threeDSRequest.bodyMap.put("transStatus", event.transactionStatus)
        threeDSRequest.bodyMap.put("challengeCompletionInd", BooleanYesNo.YES.toString())
        handleFinalCRes(threeDSRequest, api)
    }

    /**
     * Shared by completion and cancellation, and it is the only path that reports network failure
     * as an outcome instead of an error.
     */
    private fun handleFinalCRes(threeDSRequest: ThreeDSRequest, api: String) {
        mAuthCallbacks.httpConnection.before.accept(threeDSRequest)
        threeDSRequest.encodedBody?.also {
            networkService.challengeComplete(host, threeDSRequest.headers, api, mTimeout, it, object : NetworkService.Continuation<NetworkService.Response> {
                override fun resumeWith(result: Result<NetworkService.Response>) {
                    if (result.isSuccess) {
                        val validWidgetOutcomeMessage = result.getOrNull()!!.data
                                .takeIf { validateJsonMapWithCallback(it, mAuthCallbacks) }
                        validWidgetOutcomeMessage?.also {
                            val widgetOutcomeThreeDSResponse = ThreeDSResponse(it, result.getOrNull()!!.headers.toMap())
                            mAuthCallbacks.httpConnection.after.accept(widgetOutcomeThreeDSResponse)
                            widgetOutcomeThreeDSResponse.decodedBody.also {
                                val error = getError(it)
                                if (error != null) {
                                    mErrorCallback.accept(error)
                                } else {
                                    // The server's outcome message, not the SDK event, is what
                                    // reaches challenge.completed.
                                    val transactionMessage = WidgetOutcomeMessage.fromMap(it)
                                    mAuthCallbacks.challenge.completed.accept(transactionMessage)
                                }
                            }
                        }
                        // Closing and dismissing run after any successful HTTP result, including
                        // bodies rejected by validation or reported as errors.
                        mTransaction.close()
                        dismissDialog()
                    }
                    // A transport failure is reported as a NOT_AUTHENTICATED completion and not
                    // through the error callback.
                    result.exceptionOrNull()?.run {
                        val transactionMessage = WidgetOutcomeMessage()
                        transactionMessage.transStatus = TransactionStatus.NOT_AUTHENTICATED
                        mAuthCallbacks.challenge.completed.accept(transactionMessage)
                        mTransaction.close()
                        dismissDialog()
                    }

                }
            })
        }
    }

    /**
     * Copies the ACS transaction ID, ACS reference number, 3DS server transaction ID and signed
     * content from the response; both IDs are unwrapped with .value.
     */
    private fun createChallengeParameters(aRes: AuthenticationResponse): ChallengeParameters {
        val challengeParameters = ChallengeParameters()
        challengeParameters.acsTransactionID = aRes.acsTransID.value
        challengeParameters.acsRefNumber = aRes.acsReferenceNumber
        challengeParameters.set3DSServerTransactionID(aRes.threeDSServerTransID.value)
        challengeParameters.acsSignedContent = aRes.acsSignedContent
        return challengeParameters
    }

    /**
     * Completed and cancelled outcomes defer closing to handleFinalCRes; the three error outcomes
     * close the transaction at once.
     */
    private fun generateChallenge(challengeParameters: ChallengeParameters, api: String) {
        try {
            mTransaction.doChallenge(activity, challengeParameters, object : ChallengeStatusReceiver {
                override fun completed(event: CompletionEvent) {
                    handleChallengeCompletion(challengeParameters, event, api)
                }

                override fun cancelled() {
                    handleChallengeCancellation(challengeParameters, api)
                }

                override fun protocolError(event: ProtocolErrorEvent) {
                    mTransaction.close()
                    val errorMessage = event.errorMessage
                    val error = generateError(errorMessage.errorDetails)
                    // Raw IDs from the event are wrapped back into UUID objects for the error.
                    error.sdkTransID = UUID(event.sdkTransactionID)
                    error.threeDSServerTransID = UUID(errorMessage.transactionID)
                    // The error code is replaced only when the event carries one; otherwise the
                    // TRANSIENT_SYSTEM_FAILURE default from generateError stays.
                    if (errorMessage.errorCode != null) {
                        error.errorCode = ErrorCode.fromString(errorMessage.errorCode)
                    }
                    error.errorDescription = errorMessage.errorDescription
                    mErrorCallback.accept(error)
                }

                override fun runtimeError(event: RuntimeErrorEvent) {
                    mTransaction.close()
                    val error = generateError(event.errorMessage)
                    // Runtime errors always override the default code, and the detail comes from
                    // the event message.
                    error.errorCode = ErrorCode.fromObject(event.errorCode)
                    mErrorCallback.accept(error)
                }

                override fun timedout() {
                    mTransaction.close()
                    mErrorCallback.accept(generateError(StatusMsg.CHALLENGE_TIMEOUT))
                }
            }, mTimeout.toInt())
        } catch (e: InvalidInputException) {
            // InvalidInputException from doChallenge is always reported as a public key mismatch,
            // whatever its message.
            mErrorCallback.accept(generateError(StatusMsg.SDK_PUBLIC_KEY_MISMATCH))
        }

    }

    /**
     * Safe to call repeatedly and before any transaction exists.
     */
    private fun dismissDialog() {
        mDialog?.dismiss()
    }

    companion object {
        /**
         * Used both when creating the transaction and when preparing every final message.
         */
        private val MESSAGE_VERSION = MessageVersionType.V2_1_0.toString()

        /**
         * Convenience overload that only converts the status message to its string form.
         */
        internal fun generateError(statusMsg: StatusMsg, aRes: AuthenticationResponse? = null): Error {
            return generateError(statusMsg.toString(), aRes)
        }

        /**
         * Marks the SDK side as the source with message type ERRO; without an authentication
         * response, all the IDs and the version stay null.
         */
        internal fun generateError(detail: String?, aRes: AuthenticationResponse? = null) = Error().apply {
                errorCode = ErrorCode.TRANSIENT_SYSTEM_FAILURE
                errorComponent = ErrorComponent.THREEDS_SDK
                messageType = MsgType.ERRO
                errorDescription = StatusMsg.WIDGET_ERROR.toString()
                errorDetail = detail
                acsTransID = aRes?.acsTransID
                dsTransID = aRes?.dsTransID
                sdkTransID = aRes?.sdkTransID
                messageVersion = aRes?.messageVersion
            }

        // The body counts as an error only if it carries a description or a detail.
        fun getError(data: Map<String, Any>): Error? =
                try {
                    // A body that cannot be decoded as an Error counts as a normal response.
                    val error = Error.fromMap(data)
                    when {
                        // For example, a body whose description and detail are both empty or
                        // missing yields null even if it has an errorCode.
                        error.errorDescription.isNullOrEmpty() && error.errorDetail.isNullOrEmpty() -> null
                        else -> error
                    }
                } catch (e: JsonDecodeException) {
                    null
                }

    }
}
