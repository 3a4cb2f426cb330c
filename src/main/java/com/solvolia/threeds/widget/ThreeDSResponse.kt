package com.solvolia.threeds.widget

import org.json.simple.JSONValue

/**
 * A response of the 3DS Server: the body as received, its headers and the decoded JSON object.
 */
class ThreeDSResponse(val body: String, val headers: Map<String, String>) {
    @Suppress("UNCHECKED_CAST")
    val decodedBody: Map<String, Any> = JSONValue.parse(body) as? Map<String, Any> ?: emptyMap()
}
