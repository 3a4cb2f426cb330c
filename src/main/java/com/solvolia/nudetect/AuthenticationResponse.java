/*
 * Holds an ARes read from a decoded JSON map. fromMap creates an empty instance and hands it, with
 * the map, to JsonSerializer.readMapIntoInstance. The fields have no setters, so the only code
 * here that writes them is the setter lambdas in METADATA. METADATA is a single static map shared
 * by every instance and returned by getFieldMetadata. Callers then read the values through the
 * getters and through the hasTransStatus and hasAcsURL checks.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;
import com.solvolia.nudetect.internal.AbstractConvertible;
import com.solvolia.nudetect.internal.IMetadataProvider;
import com.solvolia.nudetect.internal.Init;
import com.solvolia.nudetect.internal.JsonSerializer;
import com.solvolia.nudetect.internal.TextUtils;
import com.solvolia.nudetect.internal.validator.library.FieldMetadata;

import java.util.HashMap;
import java.util.Map;

/**
 * The 3DS Authentication Response message (ARes).
 */
public class AuthenticationResponse extends AbstractConvertible {

    /** The field metadata keyed by the JSON names. */
    private static final Map<String, FieldMetadata<IMetadataProvider>> METADATA = new HashMap<>();

    static {
        // Each entry ties a JSON name to a getter, a setter and a converter. The four ids,
        // messageVersion and transStatus go through a fromObject converter, while the three plain
        // strings pass null instead.
        METADATA.put("threeDSServerTransID", FieldMetadata.of(Init.Type.STRING, UUID.class,
            AuthenticationResponse::getThreeDSServerTransID,
            (a, v) -> a.threeDSServerTransID = v, UUID::fromObject, null));
        METADATA.put("acsTransID", FieldMetadata.of(Init.Type.STRING, UUID.class,
            AuthenticationResponse::getAcsTransID, (a, v) -> a.acsTransID = v, UUID::fromObject, null));
        METADATA.put("dsTransID", FieldMetadata.of(Init.Type.STRING, UUID.class,
            AuthenticationResponse::getDsTransID, (a, v) -> a.dsTransID = v, UUID::fromObject, null));
        METADATA.put("sdkTransID", FieldMetadata.of(Init.Type.STRING, UUID.class,
            AuthenticationResponse::getSdkTransID, (a, v) -> a.sdkTransID = v, UUID::fromObject, null));
        METADATA.put("messageVersion", FieldMetadata.of(Init.Type.STRING, MessageVersionType.class,
            AuthenticationResponse::getMessageVersion,
            (a, v) -> a.messageVersion = v, MessageVersionType::fromObject, null));
        // TransactionStatus.fromObject maps "C" to CHALLENGE_REQUIRED, and null stays null. An
        // unknown code such as "X" becomes a new instance that is none of the constants, so code
        // that branches on the status must allow a value matching none of them.
        METADATA.put("transStatus", FieldMetadata.of(Init.Type.STRING, TransactionStatus.class,
            AuthenticationResponse::getTransStatus,
            (a, v) -> a.transStatus = v, TransactionStatus::fromObject, null));
        // acsURL has no getter method, so this entry reads the field directly. Other code in this
        // class sees the URL only through hasAcsURL.
        METADATA.put("acsURL", FieldMetadata.of(Init.Type.STRING, String.class,
            (AuthenticationResponse a) -> a.acsURL, (a, v) -> a.acsURL = v, null, null));
        METADATA.put("acsReferenceNumber", FieldMetadata.of(Init.Type.STRING, String.class,
            AuthenticationResponse::getAcsReferenceNumber, (a, v) -> a.acsReferenceNumber = v, null, null));
        METADATA.put("acsSignedContent", FieldMetadata.of(Init.Type.STRING, String.class,
            AuthenticationResponse::getAcsSignedContent, (a, v) -> a.acsSignedContent = v, null, null));
    }

    private UUID threeDSServerTransID;
    private UUID acsTransID;
    private UUID dsTransID;
    private UUID sdkTransID;
    private MessageVersionType messageVersion;
    private TransactionStatus transStatus;
    private String acsURL;
    private String acsReferenceNumber;
    private String acsSignedContent;

    /**
     * Reads an ARes from a decoded JSON body.
     *
     * @param data The decoded JSON body.
     * @return The ARes.
     * @throws JsonDecodeException If the body cannot be read.
     */
    public static AuthenticationResponse fromMap(Map<String, Object> data) throws JsonDecodeException {
        // Every field starts null, so any key the serializer does not fill leaves its field null.
        AuthenticationResponse aRes = new AuthenticationResponse();
        new JsonSerializer().readMapIntoInstance(aRes, data, data);
        return aRes;
    }

    /** @see IMetadataProvider#getFieldMetadata() */
    @Override
    public Map<String, FieldMetadata<IMetadataProvider>> getFieldMetadata() {
        return METADATA;
    }

    /**
     * True for any non-null status, including an unregistered one built from an unknown code. It
     * therefore shows only that some status was read, not that the status is a known one.
     */
    public boolean hasTransStatus() {
        return transStatus != null;
    }

    /**
     * Unlike hasTransStatus, this tests the text through TextUtils.isEmpty rather than only
     * against null.
     */
    public boolean hasAcsURL() {
        return !TextUtils.isEmpty(acsURL);
    }

    public UUID getThreeDSServerTransID() {
        return threeDSServerTransID;
    }

    public UUID getAcsTransID() {
        return acsTransID;
    }

    public UUID getDsTransID() {
        return dsTransID;
    }

    public UUID getSdkTransID() {
        return sdkTransID;
    }

    public MessageVersionType getMessageVersion() {
        return messageVersion;
    }

    public TransactionStatus getTransStatus() {
        return transStatus;
    }

    public String getAcsReferenceNumber() {
        return acsReferenceNumber;
    }

    public String getAcsSignedContent() {
        return acsSignedContent;
    }
}
