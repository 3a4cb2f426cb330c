/*
 * Checks how challenge messages pass between SDK and ACS over one shared transaction context:
 * building and encrypting a CReq, then parsing, decrypting and validating CRes bodies, and parsing
 * an ACS error message. The constructor builds an SDK key pair and an ACS EC key, makes the
 * context from both, and derives the key the ACS side uses. The first 16 bytes of that key must
 * open requests, and bytes 16 to 31 are used to encrypt responses. Each check copies the shared
 * CRes template, changes one element, encrypts it and validates it, so the checks do not affect
 * each other.
 */
package com.privador.android.sdk;

import static com.privador.android.sdk.SdkTestKeys.ACS_ID;
import static com.privador.android.sdk.SdkTestKeys.JOSE;
import static com.privador.android.sdk.SdkTestKeys.SDK_ID;
import static com.privador.android.sdk.SdkTestKeys.SERVER_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.jwk.ECKey;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChallengeMessageTest {
    /**
     * The public half comes back as JSON text bytes, so it is read with ECKey.parse on a String.
     */
    private final JwkKeyPair sdk = new JweCryptoHelper().generateEphemeralJwkPair();
    private final ECKey acs;
    private final SdkTransactionContext transaction;
    private final byte[] key;
    /**
     * A CRes that should pass validation, with acsCounterAtoS "000" for the first response. The
     * three transaction IDs are added in the constructor so they match the context.
     */
    private final JsonObject cres = JsonParser.parseString("{\"messageType\":\"CRes\",\"messageVersion\":\"2.1.0\","
            + "\"acsCounterAtoS\":\"000\",\"challengeCompletionInd\":\"N\",\"acsUiType\":\"01\",\"challengeInfoHeader\":\"H\","
            + "\"challengeInfoText\":\"T\",\"challengeInfoLabel\":\"L\",\"submitAuthenticationLabel\":\"OK\"}").getAsJsonObject();

    public ChallengeMessageTest() throws Exception {
        acs = SdkTestKeys.ecKey();
        transaction = SdkTestKeys.context(sdk, acs);
        // Derived from the ACS key, the SDK public key and the SDK reference number. Only the
        // first 32 bytes are used below, in two 16-byte halves.
        key = SdkTestKeys.derive(acs, ECKey.parse(new String(sdk.getPublicKey())), PrivaDor2ServiceImpl.sdkReferenceNumber);
        // These IDs must equal the context's IDs. The ID checks below work by replacing one of
        // them with a value that does not match.
        cres.addProperty("threeDSServerTransID", SERVER_ID);
        cres.addProperty("acsTransID", ACS_ID);
        cres.addProperty("sdkTransID", SDK_ID);
    }

    @Test
    public void challengeRequestIsEncryptedWithTheFirstKeyHalf() throws Exception {
        ChallengeRequestMessage request = ChallengeRequestMessage.fromTransaction(transaction);
        request.setDataEntry("1234");
        request.setResendChallenge("N");
        String jwe = request.encrypt();
        // A second encrypt with no data entry shows that each encrypt call moves the SDK counter:
        // after two calls it is 2, while the first JWE still carries sdkCounterStoA "000".
        ChallengeRequestMessage.fromTransaction(transaction).encrypt();
        assertEquals(2, transaction.getSdkCounter());
        // The JWE key ID is the ACS transaction ID, not the SDK's ID.
        assertEquals(ACS_ID, JWEObject.parse(jwe).getHeader().getKeyID());
        // Compared as parsed JSON so member order does not matter. The payload holds only the IDs,
        // the version, the counter and the two fields set above.
        assertEquals(JsonParser.parseString("{\"messageType\":\"CReq\",\"messageVersion\":\"2.1.0\",\"threeDSServerTransID\":\""
                + SERVER_ID + "\",\"acsTransID\":\"" + ACS_ID + "\",\"sdkTransID\":\"" + SDK_ID + "\",\"sdkCounterStoA\":\"000\","
                + "\"challengeDataEntry\":\"1234\",\"resendChallenge\":\"N\"}"),
                JsonParser.parseString(SdkTestKeys.decrypt(jwe, Arrays.copyOf(key, 16))));
    }

    @Test
    public void challengeResponseIsDecryptedAndValidated() throws Exception {
        // "null[]" is how check prints a passing result: a null error followed by an empty error
        // list.
        assertEquals("null[]", check(cres));
        // The reported element is "2.1.0", not the "2.2.0" that was received.
        assertEquals("MESSAGE_VERSION_NOT_SUPPORTED[2.1.0]", check(with("messageVersion", "2.2.0")));
        assertEquals("REQUIRED_ELEMENT_MISSING[challengeInfoLabel]", check(with("challengeInfoLabel", null)));
        assertEquals("INVALID_FORMAT_OF_ELEMENTS[sdkTransID]", check(with("sdkTransID", "1234")));
        // Only the error name is compared here, because the detail that follows "[" is not pinned.
        assertEquals("TRANSACTION_ID_NOT_RECOGNIZED", check(with("acsTransID", SDK_ID)).split("\\[")[0]);
        // An extension marked critical whose name, "ext", is not recognised fails validation.
        assertEquals("CRITICAL_MESSAGE_EXTENSION_NOT_RECOGNISED[ext]", check(with("messageExtension", JsonParser.parseString(
                "[{\"name\":\"ext\",\"id\":\"1\",\"criticalityIndicator\":true,\"data\":{}}]"))));
        // A JsonObject cannot hold two members with the same name, so the duplicate goes into the
        // raw text. The replace is safe to aim because the template has only one "}".
        assertEquals("DUPLICATE_DATA_ELEMENT[acsUiType]", check(cres.toString().replace("}", ",\"acsUiType\":\"01\"}"), JOSE, 16));
        // keyHalf -1 sends unencrypted JSON. Labelled application/json, a CRes that should be
        // encrypted is reported as a decryption failure.
        assertEquals("DATA_DECRYPTION_FAILURE", check(cres.toString(), "application/json", -1).split("\\[")[0]);
        // An unexpected content type throws instead of producing a validation result.
        assertThrows(UnexpectedContentException.class, () -> check(cres.toString(), "text/html", -1));
        // Encrypting with the first half, the request key, makes decryption throw.
        assertThrows(DecryptionException.class, () -> check(cres.toString(), JOSE, 0));
    }

    @Test
    public void acsErrorMessageParses() throws Exception {
        // An error message is accepted as plain JSON and comes back as ErrorMessage2.
        ErrorMessage2 error = (ErrorMessage2) ResponseMessage.parseResponse("{\"messageType\":\"Erro\",\"messageVersion\":\"2.1.0\","
                + "\"errorCode\":\"203\",\"errorDescription\":\"Bad format\",\"errorDetail\":\"sdkTransID\"}", "application/json", transaction);
        assertEquals("203/Bad format/sdkTransID", error.getErrorCode() + "/" + error.getErrorDescription() + "/" + error.getErrorDetail());
        assertEquals(MessageType.ERROR, error.getMessageType());
    }

    /**
     * Works on a deep copy, so the template stays unchanged between checks. Removing the member
     * first turns the call into a replace, and a null value leaves the element out. Any value
     * other than a JsonElement or a String would fail the cast.
     */
    private JsonObject with(String name, Object value) {
        JsonObject changed = cres.deepCopy();
        changed.remove(name);
        if (value != null) {
            changed.add(name, value instanceof JsonElement ? (JsonElement) value : new JsonPrimitive((String) value));
        }
        return changed;
    }

    private String check(JsonObject message) throws Exception {
        return check(message.toString(), JOSE, 16);
    }

    /**
     * A negative keyHalf sends the JSON as it is. Otherwise the 16 bytes starting at keyHalf
     * encrypt it, with ACS_ID as the key ID. For example, 16 selects bytes 16 to 31. The result is
     * the error followed by the error list.
     */
    private String check(String json, String contentType, int keyHalf) throws Exception {
        String body = keyHalf < 0 ? json : SdkTestKeys.encrypt(json, Arrays.copyOfRange(key, keyHalf, keyHalf + 16), ACS_ID);
        ValidationResult result = ResponseMessage.parseResponse(body, contentType, transaction)
                .validate(RuntimeEnvironment.getApplication(), transaction);
        return result.getError() + "" + result.getErrors();
    }
}
