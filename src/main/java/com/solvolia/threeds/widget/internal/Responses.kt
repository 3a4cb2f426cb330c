/*
 * Helpers for the widget's error paths. One checks that a response body decodes to a JSON object
 * and reports a decode error if it does not. The other maps a failed request's exception to a
 * message built from StatusMsg parts.
 */
package com.solvolia.threeds.widget.internal

import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.widget.ThreeDSCallbacks

import org.json.simple.JSONValue

import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

/**
 * True if [json] is a JSON object; otherwise the error goes to the app's transaction error callback.
 */
internal fun validateJsonMapWithCallback(json: String, callbacks: ThreeDSCallbacks): Boolean {
    // Only a JSON object passes. An array such as [1], a plain value, or text that cannot be
    // parsed does not.
    if (JSONValue.parse(json) is Map<*, *>) return true
    // The error has already gone to the app here, so on false the caller only needs to stop.
    callbacks.transaction.error.accept(Authenticator.generateError(StatusMsg.JSON_DECODE_FAILURE))
    return false
}

/**
 * The widget's message for a failed request.
 */
internal fun Throwable.getNormalizedMessage(): String = when (this) {
    is SocketTimeoutException -> "${StatusMsg.CLIENT_TIMEOUT}${StatusMsg.RECEIVING_ACTION}"
    is UnknownHostException -> "${StatusMsg.UNKNOWN_HOST}$message"
    is SSLHandshakeException -> StatusMsg.SSL_HANDSHAKE_ERROR.toString()
    is ProtocolException -> "${StatusMsg.PROTOCOL_ERROR}${StatusMsg.SENDING_ACTION}"
    is ConnectException -> "${StatusMsg.UNEXPECTED_EVENT}${StatusMsg.SENDING_ACTION}"
    else -> "${StatusMsg.UNEXPECTED_EVENT}${StatusMsg.RECEIVING_ACTION}"
}
