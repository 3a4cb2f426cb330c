/*
 * Holds an Error message, either read from a decoded JSON map or built up through its setters.
 * fromMap creates an empty instance and passes it, with the map, to
 * JsonSerializer.readMapIntoInstance. The static METADATA map is shared by every instance and
 * returned by getFieldMetadata. It ties each JSON name to the same public getters and setters that
 * other code calls. Inside this package the simple name Error means this class, not
 * java.lang.Error.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;
import com.solvolia.nudetect.internal.AbstractConvertible;
import com.solvolia.nudetect.internal.IMetadataProvider;
import com.solvolia.nudetect.internal.Init;
import com.solvolia.nudetect.internal.JsonSerializer;
import com.solvolia.nudetect.internal.validator.library.FieldMetadata;

import java.util.HashMap;
import java.util.Map;

/**
 * The 3DS Error message (Erro), also used for the widget's own errors.
 */
public class Error extends AbstractConvertible {

    /** The field metadata keyed by the JSON names. */
    private static final Map<String, FieldMetadata<IMetadataProvider>> METADATA = new HashMap<>();

    static {
        // Every entry uses the public accessors as method references, so renaming a getter or
        // setter, or changing its type, must be matched here. The four ids and the four coded
        // fields take a fromObject converter, while the two text fields pass null.
        METADATA.put("threeDSServerTransID", FieldMetadata.of(Init.Type.STRING, UUID.class,
            Error::getThreeDSServerTransID, Error::setThreeDSServerTransID, UUID::fromObject, null));
        METADATA.put("acsTransID", FieldMetadata.of(Init.Type.STRING, UUID.class,
            Error::getAcsTransID, Error::setAcsTransID, UUID::fromObject, null));
        METADATA.put("dsTransID", FieldMetadata.of(Init.Type.STRING, UUID.class,
            Error::getDsTransID, Error::setDsTransID, UUID::fromObject, null));
        METADATA.put("sdkTransID", FieldMetadata.of(Init.Type.STRING, UUID.class,
            Error::getSdkTransID, Error::setSdkTransID, UUID::fromObject, null));
        // ErrorCode.fromObject turns "203" into INVALID_FORMAT and null into null. A code outside
        // its table, such as "999", becomes a new instance that is none of the constants.
        METADATA.put("errorCode", FieldMetadata.of(Init.Type.STRING, ErrorCode.class,
            Error::getErrorCode, Error::setErrorCode, ErrorCode::fromObject, null));
        // Component letters are looked up the same way: "A" gives ACS and "C" gives THREEDS_SDK.
        METADATA.put("errorComponent", FieldMetadata.of(Init.Type.STRING, ErrorComponent.class,
            Error::getErrorComponent, Error::setErrorComponent, ErrorComponent::fromObject, null));
        METADATA.put("errorDescription", FieldMetadata.of(Init.Type.STRING, String.class,
            Error::getErrorDescription, Error::setErrorDescription, null, null));
        METADATA.put("errorDetail", FieldMetadata.of(Init.Type.STRING, String.class,
            Error::getErrorDetail, Error::setErrorDetail, null, null));
        // A body whose messageType is "Erro" yields MsgType.ERRO. Nothing in this class checks
        // that value, so an Error can hold any message type.
        METADATA.put("messageType", FieldMetadata.of(Init.Type.STRING, MsgType.class,
            Error::getMessageType, Error::setMessageType, MsgType::fromObject, null));
        // Only "2.1.0" is a registered version, so any other string yields an unregistered
        // MessageVersionType.
        METADATA.put("messageVersion", FieldMetadata.of(Init.Type.STRING, MessageVersionType.class,
            Error::getMessageVersion, Error::setMessageVersion, MessageVersionType::fromObject, null));
    }

    private UUID threeDSServerTransID;
    private UUID acsTransID;
    private UUID dsTransID;
    private UUID sdkTransID;
    private ErrorCode errorCode;
    private ErrorComponent errorComponent;
    private String errorDescription;
    private String errorDetail;
    private MsgType messageType;
    private MessageVersionType messageVersion;

    /**
     * Reads an error from a decoded JSON body; keys that are not error fields are ignored.
     *
     * @param data The decoded JSON body.
     * @return The error.
     * @throws JsonDecodeException If the body cannot be read.
     */
    public static Error fromMap(Map<String, Object> data) throws JsonDecodeException {
        // All fields start null, so keys absent from data, or left unset by the serializer, read
        // back as null from the getters.
        Error error = new Error();
        new JsonSerializer().readMapIntoInstance(error, data, data);
        return error;
    }

    /** @see IMetadataProvider#getFieldMetadata() */
    @Override
    public Map<String, FieldMetadata<IMetadataProvider>> getFieldMetadata() {
        // The same map object is returned for every instance, so an entry added to it would apply
        // to all Error objects.
        return METADATA;
    }

    public UUID getThreeDSServerTransID() {
        return threeDSServerTransID;
    }

    public void setThreeDSServerTransID(UUID threeDSServerTransID) {
        this.threeDSServerTransID = threeDSServerTransID;
    }

    public UUID getAcsTransID() {
        return acsTransID;
    }

    public void setAcsTransID(UUID acsTransID) {
        this.acsTransID = acsTransID;
    }

    public UUID getDsTransID() {
        return dsTransID;
    }

    public void setDsTransID(UUID dsTransID) {
        this.dsTransID = dsTransID;
    }

    public UUID getSdkTransID() {
        return sdkTransID;
    }

    public void setSdkTransID(UUID sdkTransID) {
        this.sdkTransID = sdkTransID;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * The setters store the value as given, with no conversion or check. Code building an error by
     * hand passes the typed constants directly, bypassing the fromObject lookup used for JSON.
     */
    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorComponent getErrorComponent() {
        return errorComponent;
    }

    public void setErrorComponent(ErrorComponent errorComponent) {
        this.errorComponent = errorComponent;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public MsgType getMessageType() {
        return messageType;
    }

    public void setMessageType(MsgType messageType) {
        this.messageType = messageType;
    }

    public MessageVersionType getMessageVersion() {
        return messageVersion;
    }

    public void setMessageVersion(MessageVersionType messageVersion) {
        this.messageVersion = messageVersion;
    }
}
