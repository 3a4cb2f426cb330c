package com.solvolia.threeds.widget

import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens the http connections the widget sends its requests through.
 */
interface INdsConnectionFactory {
    fun create(url: URL): HttpURLConnection
}

class HttpURLConnectionFactory : INdsConnectionFactory {
    override fun create(url: URL): HttpURLConnection = url.openConnection() as HttpURLConnection
}
