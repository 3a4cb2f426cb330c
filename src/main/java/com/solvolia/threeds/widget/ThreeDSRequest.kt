package com.solvolia.threeds.widget

import org.json.simple.JSONObject
import org.json.simple.JSONValue

/**
 * A request to the 3DS Server: the JSON body as a map that may be changed before sending, and the extra headers.
 */
class ThreeDSRequest(body: String) {
    val headers: MutableMap<String, String> = mutableMapOf()

    @Suppress("UNCHECKED_CAST")
    val bodyMap: MutableMap<String, Any> = JSONValue.parse(body) as? MutableMap<String, Any> ?: mutableMapOf()

    /** The body as sent, made from [bodyMap] when read. */
    val encodedBody: String
        get() = JSONObject.toJSONString(bodyMap)
}
