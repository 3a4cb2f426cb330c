/*
 * Defines a fixed set of status message constants, each keyed by its message text in one shared
 * static map, and lets callers turn a string or an arbitrary object back into a constant. Every
 * constant is built through the private constructor, which passes the map to the superclass and
 * registers the instance under its text. fromString accepts only registered text, fromObject falls
 * back to a new unregistered instance, and values exposes the registered set. The map must be
 * initialized before any constant, which the declaration order here ensures.
 */
package com.solvolia.nudetect.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class StatusMsg extends AbstractEnumerable<StatusMsg> {

    /**
     * Keyed by the exact message text, so two constants with identical text would leave only the
     * later one reachable through lookups. No two constants declared below share text. It is
     * declared above the constants because static fields initialize in textual order, and each
     * constant's constructor writes into this map.
     */
    private final static Map<String, StatusMsg> SVALUES = new HashMap<>();


    /**
     * Every constant passes true for register, so each one becomes findable by its text through
     * fromString and fromObject and appears in values.
     */
    public static final StatusMsg G_ZIP_COMPRESS_FAILURE = new StatusMsg("The client was unable to compress the request content.", true);
    public static final StatusMsg NO_ENVIRONMENT_DATA = new StatusMsg("Must provide a valid EnvironmentData object.", true);
    public static final StatusMsg JSON_DECODE_FAILURE = new StatusMsg("JSON decode failure.", true);
    public static final StatusMsg NO_ADDITIONAL_INFORMATION = new StatusMsg("No additional information.", true);
    /**
     * This entry and the next two end in "while" with no period, and SENDING_ACTION and
     * RECEIVING_ACTION below begin with a space, so their texts read as halves of one sentence
     * when joined, e.g. "A client timeout occurred while sending data to the server".
     */
    public static final StatusMsg UNEXPECTED_EVENT = new StatusMsg("The client encountered an unexpected event while", true);
    public static final StatusMsg CLIENT_TIMEOUT = new StatusMsg("A client timeout occurred while", true);
    public static final StatusMsg PROTOCOL_ERROR = new StatusMsg("A protocol error occurred while", true);
    public static final StatusMsg UNKNOWN_HOST = new StatusMsg("The client is unable to reach: ", true);
    public static final StatusMsg SSL_HANDSHAKE_ERROR = new StatusMsg("The client and server could not negotiate the desired level of security during SSL handshake.", true);
    public static final StatusMsg UNKNOWN_ACTION = new StatusMsg("Unknown action.", true);
    public static final StatusMsg INIT_REQUEST_FAILURE = new StatusMsg("Could not initialize the request.", true);
    public static final StatusMsg SV_RES_ERROR = new StatusMsg("Supported versions response error.", true);
    public static final StatusMsg INIT_RESPONSE_FAILURE = new StatusMsg("Could not initialize the response.", true);
    public static final StatusMsg POST_REQUEST_PARSE_FAILURE = new StatusMsg("Could not parse the POST request.", true);
    public static final StatusMsg A_RES_ERROR = new StatusMsg("Authenticate response error.", true);
    public static final StatusMsg RESPONSE_ERROR = new StatusMsg("Could not get response.", true);
    public static final StatusMsg RESPONSE_TIMEOUT = new StatusMsg("Response timed out.", true);
    public static final StatusMsg MISSING_FIELDS = new StatusMsg("One or more fields are missing.", true);
    public static final StatusMsg INVALID_ISO_CODES = new StatusMsg("One or more invalid ISO codes found.", true);
    public static final StatusMsg MALFORMED_FIELDS = new StatusMsg("One or more fields are malformed.", true);
    public static final StatusMsg INVALID_DCO_KEYS = new StatusMsg("DCOMap keys must be the appropriate class for value.", true);
    public static final StatusMsg ERROR_WITH_CODE = new StatusMsg("Got an error with the code", true);
    public static final StatusMsg WIDGET_ERROR = new StatusMsg("3DS widget error.", true);
    public static final StatusMsg MISSING_ACS_URL = new StatusMsg("acsURL is missing from the Authentication response.", true);
    public static final StatusMsg MISSING_DS_ID = new StatusMsg("Directory Server ID is missing.", true);
    public static final StatusMsg UNEXPECTED_ERROR = new StatusMsg("Unexpected error.", true);
    /**
     * The text keeps a literal {0} placeholder, and so does its registry key, so a lookup must
     * pass the unfilled template to find this constant.
     */
    public static final StatusMsg UNKNOWN_ERROR = new StatusMsg("Unknown error: {0}", true);
    public static final StatusMsg UNEXPECTED_RESPONSE = new StatusMsg("Unexpected response from server.", true);
    public static final StatusMsg CHALLENGE_FAILED  = new StatusMsg("Challenge failed.", true);
    public static final StatusMsg CHALLENGE_CANCELLED = new StatusMsg("Challenge cancelled.", true);
    public static final StatusMsg CHALLENGE_TIMEOUT = new StatusMsg("Challenge timed out.", true);

    public static final StatusMsg ACTIVITY_NOT_FOUND = new StatusMsg("Placeholder activity doesn't exist.", true);
    public static final StatusMsg VIEW_NOT_FOUND = new StatusMsg("Placeholder view doesn't exist.", true);
    public static final StatusMsg INVALID_ENDPOINT = new StatusMsg("Invalid 3DS API Endpoint.", true);
    public static final StatusMsg CREATE_TRANSACTION_FAILURE = new StatusMsg("Could not create transaction.", true);
    public static final StatusMsg INVALID_NAVIGATION_PLACEHOLDER = new StatusMsg("Placeholder must inherit from UINavigationController.", true);
    /**
     * The leading space is part of the registry key, so a lookup by text must include it.
     */
    public static final StatusMsg SENDING_ACTION = new StatusMsg(" sending data to the server", true);
    public static final StatusMsg RECEIVING_ACTION = new StatusMsg(" receiving data from the server", true);
    public static final StatusMsg NO_CONNECTION = new StatusMsg("Connection is not opened.", true);
    public static final StatusMsg SDK_PUBLIC_KEY_MISMATCH = new StatusMsg("Received SDK public key does not match.", true);
    public static final StatusMsg THREE_DSSDK_INITIALIZATION_FAILURE = new StatusMsg("ThreeDS SDK has not been properly initialized. Please verify the configuration parameters.", true);

    // General Three DS 2 Authorization flow messages
    public static final StatusMsg INVALID_AUTH_REQUEST_PARAMETERS = new StatusMsg("Authentication request parameters did not initialize correctly.", true);
    public static final StatusMsg THREE_DS_FAILURE = new StatusMsg("3DS Flow Error.", true);
    public static final StatusMsg GENERAL_THREE_DS_FLOW_ERROR_MESSAGE = new StatusMsg("3DS Flow Failure. Please check the messages.", true);
    public static final StatusMsg CERTIFICATE_CHAIN_VERIFICATION_FAILED = new StatusMsg("Certificate Chain Verification Failed.", true);
    public static final StatusMsg INVALID_JWS_COMPACT_SERIALIZATION_FORMAT = new StatusMsg("Wrong JWS compact serialization format.", true);
    public static final StatusMsg INVALID_PUBLIC_KEY = new StatusMsg("Invalid Public Key: {0}", true);
    public static final StatusMsg INVALID_PUBLIC_KEY_TYPE = new StatusMsg("Invalid Public Key Type: {0}", true);
    public static final StatusMsg INVALID_DATA_TYPE = new StatusMsg("{0} must be {1}.", true);
    public static final StatusMsg INVALID_DATA_TYPE_REQUIRED = new StatusMsg("{0} is required and must be {1}.", true);
    public static final StatusMsg TOO_MANY_CHALLENGE_STEPS = new StatusMsg("Too many steps in challenge (>255). Abandoning flow.", true);
    public static final StatusMsg DATA_DECRYPTION_FAILURE = new StatusMsg("Failed to decrypt data.", true);
    public static final StatusMsg DATA_DECRYPTION_FAILURE_DETAILS = new StatusMsg("Failed to decrypt data: {0}", true);
    public static final StatusMsg INVALID_DSID = new StatusMsg("Invalid DS ID: {0}", true);
    public static final StatusMsg TIMEOUT_TOO_LOW = new StatusMsg("Timeout must be greater than or equal to 5.", true);
    public static final StatusMsg MALFORMED_CONFIG_ATTRIBUTES = new StatusMsg("attrs is malformed. Expected array of objects with exactly one string value.", true);
    public static final StatusMsg UNSUPPORTED_APP_SERVER_REQUEST = new StatusMsg("Unsupported App Server Request: {0}.", true);
    public static final StatusMsg INVALID_CHALLENGE_RESPONSE = new StatusMsg("Challenge response validation failed: {0}.", true);

    public static final StatusMsg REQUEST_FAILED = new StatusMsg("Network request failed.", true);
    public static final StatusMsg REQUEST_ABORTED = new StatusMsg("Network request aborted.", true);

    /**
     * The superclass receives the shared map and the flag as well. This class then stores the
     * instance only when register is true, so objects built by fromObject stay out of the
     * registry.
     */
    private StatusMsg(String value, boolean register) {
        super(value, SVALUES, register);
        // A put under text that is already present would replace the earlier constant in the map.
        if (register) {
            SVALUES.put(value, this);
        }
    }

    /**
     * The match is exact and case-sensitive on the full message text. Unknown text, including null
     * since no constant here has null text, throws rather than returning null.
     */
    public static StatusMsg fromString(String value) {

        if (!SVALUES.containsKey(value)) {
            throw new IllegalArgumentException("value is not a valid StatusMsg value.");
        }

        return SVALUES.get(value);
    }

    /**
     * Unlike fromString, this never throws for an unknown value. It returns a registered constant
     * or a fresh stand-alone instance.
     */
    public static StatusMsg fromObject(Object object) {

        // The null key is looked up directly instead of being stringified. None of the constants
        // declared here has null text.
        if (object == null) {
            return SVALUES.get(object);
        }

        // containsKey compares using equals against the String keys, so a non-String object
        // normally misses and gets a new instance built from its stringified form. Each such miss
        // creates another unregistered instance, so repeated calls with the same input do not
        // return the same object.
        if (!SVALUES.containsKey(object)) {
            return new StatusMsg(TextUtils.stringify(object), false);
        }

        return SVALUES.get(object);
    }

    /**
     * HashMap.values() is a live view of the registry, so its iteration order does not follow the
     * declaration order above.
     */
    public static Collection<StatusMsg> values() {
        return SVALUES.values();
    }
}
