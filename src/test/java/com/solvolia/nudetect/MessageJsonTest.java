/*
 * Checks JSON conversion of messages in both directions. It uses a hand-made Sample message whose
 * metadata map covers an integer, a double, a string list, a nested Error and a value written
 * under a dotted path. Written JSON is compared as parsed json-simple maps, so key order does not
 * matter. Reading goes through JsonSerializer.readJsonIntoInstance and checks the values, equals
 * and hashCode, and the dotted paths of fields that failed to read. One test also builds several
 * real message types from one shared body map.
 */
package com.solvolia.nudetect;

import static org.junit.Assert.*;

import com.solvolia.nudetect.exceptions.JsonDecodeException;
import com.solvolia.nudetect.internal.AbstractConvertible;
import com.solvolia.nudetect.internal.IMetadataProvider;
import com.solvolia.nudetect.internal.Init;
import com.solvolia.nudetect.internal.JsonSerializer;
import com.solvolia.nudetect.internal.validator.library.FieldMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.junit.Test;

public class MessageJsonTest {

    /** Numbers, a list, a nested message and a dotted target. */
    static class Sample extends AbstractConvertible {
        /**
         * Keyed by JSON element name; one static map serves every Sample instance through
         * getFieldMetadata.
         */
        static final Map<String, FieldMetadata<IMetadataProvider>> MD = new java.util.HashMap<>();
        static {
            MD.put("count", FieldMetadata.of(Init.Type.INTEGER, Integer.class, (Sample s) -> s.count, (s, v) -> s.count = v, null, null));
            MD.put("ratio", FieldMetadata.of(Init.Type.DOUBLE, Double.class, (Sample s) -> s.ratio, (s, v) -> s.ratio = v, null, null));
            // The last argument puts this value under ext, then deep, then value in the JSON
            // instead of at a top-level "deep" key, as SAMPLE shows.
            MD.put("deep", FieldMetadata.of(Init.Type.STRING, String.class, (Sample s) -> s.deep, (s, v) -> s.deep = v, null, "ext.deep.value"));
            // No setter is given for tags; the read tests still expect decoded strings to end up
            // in the list that the field starts with.
            MD.put("tags", FieldMetadata.of(Init.Type.STRING, String.class, (Sample s) -> s.tags, null, null, null));
            // The extra lambda turns null or a raw Map into a fresh Error and passes any other
            // value through unchanged.
            MD.put("error", FieldMetadata.of(Init.Type.OBJECT, Error.class, (Sample s) -> s.error, (s, v) -> s.error = v,
                    v -> v == null || v instanceof Map ? new Error() : v, null));
        }
        Integer count;
        Double ratio;
        String deep;
        List<String> tags = new ArrayList<>();
        Error error;

        @Override
        public Map<String, FieldMetadata<IMetadataProvider>> getFieldMetadata() {
            return MD;
        }
    }

    private static Error error() {
        Error e = new Error();
        e.setErrorCode(ErrorCode.TRANSIENT_SYSTEM_FAILURE);
        e.setSdkTransID(new UUID("u-1"));
        e.setMessageType(MsgType.ERRO);
        return e;
    }

    private static Sample sample() {
        Sample s = new Sample();
        s.count = 3;
        s.ratio = 2.0;
        s.deep = "d";
        s.tags.addAll(Arrays.asList("a", "b"));
        s.error = error();
        return s;
    }

    /**
     * The JSON form of error(): TRANSIENT_SYSTEM_FAILURE is written as the code "403" and ERRO as
     * "Erro".
     */
    private static final String ERROR = "{\"errorCode\":\"403\",\"sdkTransID\":\"u-1\",\"messageType\":\"Erro\"}";
    /**
     * ratio is written here as 2, so after parsing the test swaps in a Long before comparing; deep
     * sits under its dotted target.
     */
    private static final String SAMPLE = "{\"count\":3,\"ratio\":2,\"tags\":[\"a\",\"b\"],\"ext\":{\"deep\":{\"value\":\"d\"}},\"error\":" + ERROR + "}";

    @Test
    public void toJsonWritesValuesNestedObjectsAndTargets() {
        assertEquals(JSONValue.parse(ERROR), JSONValue.parse(error().toJson()));
        Sample s = new Sample();
        s.error = new Error();
        // A Sample whose only field is an empty nested Error counts as empty and writes "{}", so
        // empty nested messages are left out.
        assertTrue(s.isEmpty());
        assertEquals("{}", s.toJson());
        s = sample();
        assertFalse(s.isEmpty());
        Map<String, Object> json = parse(s.toJson());
        // json-simple parses 2.0 as a Double but SAMPLE's 2 as a Long; put returns the old value,
        // which checks it was 2.0, and the swap lets the maps compare equal.
        assertEquals(2.0, json.put("ratio", 2L));
        assertEquals(JSONValue.parse(SAMPLE), json);
    }

    @Test
    public void readsJsonAndMapsIntoObjects() throws Exception {
        Sample s = new Sample();
        JsonSerializer.readJsonIntoInstance(s, SAMPLE);
        assertEquals(Integer.valueOf(3), s.count);
        assertEquals(Double.valueOf(2.0), s.ratio);
        assertTrue(s.getMalformedFields(null).isEmpty());
        // equals and hashCode compare nested values too; changing only the Error's detail makes
        // the two unequal.
        assertEquals(sample(), s);
        assertEquals(sample().hashCode(), s.hashCode());
        s.error.setErrorDetail("x");
        assertNotEquals(sample(), s);

        // One body serves four message types; each fromMap reads only its own elements and ignores
        // the rest, such as "other".
        Map<String, Object> body = parse("{\"threeDSServerTransID\":\"t\",\"acsTransID\":\"a\",\"transStatus\":\"C\","
                + "\"messageVersion\":\"2.1.0\",\"acsURL\":\"https://acs\",\"acsSignedContent\":\"jws\",\"dsIdentifier\":\"ds\",\"other\":[1]}");
        AuthenticationResponse aRes = AuthenticationResponse.fromMap(body);
        assertSame(TransactionStatus.CHALLENGE_REQUIRED, aRes.getTransStatus());
        assertEquals("a", aRes.getAcsTransID().getValue());
        assertEquals(MessageVersionType.V2_1_0, aRes.getMessageVersion());
        assertTrue(aRes.hasAcsURL());
        assertEquals("jws", aRes.getAcsSignedContent());
        assertNull(Error.fromMap(body).getErrorDescription());
        SupportedVersionsResponse sv = SupportedVersionsResponse.fromMap(body);
        assertEquals(new UUID("t"), sv.getThreeDSServerTransID());
        assertEquals("ds", sv.getDsIdentifier());
        assertSame(TransactionStatus.CHALLENGE_REQUIRED, WidgetOutcomeMessage.fromMap(body).getTransStatus());
    }

    @Test
    public void readErrorsAreReported() throws Exception {
        Sample s = new Sample();
        // Each bad value is reported under its dotted path: "x" for an integer, 5 in a string
        // list, 7 as the nested sdkTransID, and ext as a number where the ext.deep.value path
        // needs an object.
        JsonSerializer.readJsonIntoInstance(s, "{\"count\":\"x\",\"tags\":[\"a\",5],\"error\":{\"sdkTransID\":7},\"ext\":1}");
        assertEquals(new HashSet<>(Arrays.asList("count", "tags", "error.sdkTransID", "ext.deep.value")),
                s.getMalformedFields(null).keySet());
        // The valid list element is kept even though another element of the same list failed.
        assertEquals(Arrays.asList("a"), s.tags);
        Sample partial = new Sample();
        // Here ext has no deep object, so the target path is not found and deep stays null.
        JsonSerializer.readJsonIntoInstance(partial, "{\"ext\":{\"value\":\"d\"}}");
        assertNull(partial.deep);
        // An array, broken JSON and a bare string all throw at the top level instead of being
        // recorded as malformed fields.
        for (String text : new String[] {"[1]", "{bad", "\"text\""}) {
            assertThrows(JsonDecodeException.class, () -> JsonSerializer.readJsonIntoInstance(new Sample(), text));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String json) {
        // The cast is unchecked; callers pass only JSON objects, because a top-level array would
        // fail later with a ClassCastException.
        return (Map<String, Object>) JSONValue.parse(json);
    }
}
