/*
 * Runs each POST on a new thread and returns its outcome, a response or an exception, through a
 * Continuation resumed on the main looper, so resumeWith may touch the UI. The three public calls
 * differ only in the Action appended to the URL. Calls share no state; each one opens and
 * disconnects its own connection. The companion writes the ids, type and version of a final CRes
 * into a ThreeDSRequest body.
 */
package com.solvolia.threeds.widget.internal

import android.os.Handler
import android.os.Looper

import com.solvolia.nudetect.internal.Action
import com.solvolia.threeds.widget.INdsConnectionFactory
import com.solvolia.threeds.widget.ThreeDSRequest

import org.emvco.threeds.core.ChallengeParameters

import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Sends the widget's requests to the 3DS Server: a JSON POST to `<host>/<api>/<action>` off the main thread;
 * the continuation runs on the main thread.
 */
internal class NetworkService(private val factory: INdsConnectionFactory) {

    interface Continuation<T> {
        fun resumeWith(result: Result<T>)
    }

    class Response(val data: String, val headers: Map<String, String>)

    fun init(host: String, headers: Map<String, String>, api: String, timeout: Long, body: String, cont: Continuation<Response>) =
            post(Action.INIT, host, headers, api, timeout, body, cont)

    fun challengeRequest(host: String, headers: Map<String, String>, api: String, timeout: Long, body: String, cont: Continuation<Response>) =
            post(Action.CHALLENGE_REQUEST, host, headers, api, timeout, body, cont)

    fun challengeComplete(host: String, headers: Map<String, String>, api: String, timeout: Long, body: String, cont: Continuation<Response>) =
            post(Action.APP_FINAL_CHALLENGE_RESPONSE, host, headers, api, timeout, body, cont)

    private fun post(action: Action, host: String, headers: Map<String, String>, api: String, timeout: Long, body: String,
                     cont: Continuation<Response>) {
        /**
         * The handler is bound to the main looper whatever thread calls post.
         */
        val mainThread = Handler(Looper.getMainLooper())
        Thread {
            // runCatching turns any exception from building the URL, connecting, writing or
            // reading into a failed Result, so a failure also reaches the continuation instead of
            // ending the thread.
            val result = runCatching {
                val connection = factory.create(URL("$host/$api/$action"))
                try {
                    connection.requestMethod = "POST"
                    // timeout is in seconds and bounds connecting and each read separately. For
                    // example, 30 gives 30000 ms for each.
                    connection.connectTimeout = TimeUnit.SECONDS.toMillis(timeout).toInt()
                    connection.readTimeout = TimeUnit.SECONDS.toMillis(timeout).toInt()
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    // Caller headers are set after Content-Type, so a caller's own Content-Type
                    // replaces the default.
                    headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                    // toByteArray encodes as UTF-8, matching the declared charset, and use closes
                    // the output stream once the body is written.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    // an error status still carries the server's answer
                    val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
                    // A missing stream gives an empty body. The null key that HttpURLConnection
                    // uses for the status line is dropped, and repeated header values are joined
                    // with commas, so two values a and b become "a,b".
                    Response(stream?.bufferedReader()?.use { it.readText() } ?: "",
                            connection.headerFields.filterKeys { it != null }.map { it.key to it.value.joinToString(",") }.toMap())
                } finally {
                    // Disconnect runs even when reading throws, so the connection is released in
                    // both outcomes.
                    connection.disconnect()
                }
            }
            // Only the finished Result crosses to the main thread, so the continuation never runs
            // on the worker.
            mainThread.post { cont.resumeWith(result) }
        }.start()
    }

    companion object {
        /**
         * Puts the ids, message type and version of the final CRes into the request's body.
         */
        fun prepareFinalCRes(request: ThreeDSRequest, challengeParameters: ChallengeParameters, messageVersion: String) {
            // Existing body entries under these four keys are overwritten. The ids come from the
            // challenge parameters, so the CRes names the same transaction.
            request.bodyMap["threeDSServerTransID"] = challengeParameters.get3DSServerTransactionID()
            request.bodyMap["acsTransID"] = challengeParameters.acsTransactionID
            request.bodyMap["messageType"] = "CRes"
            request.bodyMap["messageVersion"] = messageVersion
        }
    }
}
