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
 * The 3DS Server's answer to the supported versions request: the directory server to use and the
 * transaction id.
 */
public class SupportedVersionsResponse extends AbstractConvertible {

    /** The field metadata keyed by the JSON names. */
    private static final Map<String, FieldMetadata<IMetadataProvider>> METADATA = new HashMap<>();

    static {
        METADATA.put("threeDSServerTransID", FieldMetadata.of(Init.Type.STRING, UUID.class,
            SupportedVersionsResponse::getThreeDSServerTransID,
            (s, v) -> s.threeDSServerTransID = v, UUID::fromObject, null));
        METADATA.put("dsIdentifier", FieldMetadata.of(Init.Type.STRING, String.class,
            SupportedVersionsResponse::getDsIdentifier,
            SupportedVersionsResponse::setDsIdentifier, null, null));
    }

    private UUID threeDSServerTransID;
    private String dsIdentifier;

    /**
     * Reads a supported versions response from a decoded JSON body.
     *
     * @param data The decoded JSON body.
     * @return The response.
     * @throws JsonDecodeException If the body cannot be read.
     */
    public static SupportedVersionsResponse fromMap(Map<String, Object> data) throws JsonDecodeException {
        SupportedVersionsResponse response = new SupportedVersionsResponse();
        new JsonSerializer().readMapIntoInstance(response, data, data);
        return response;
    }

    /** @see IMetadataProvider#getFieldMetadata() */
    @Override
    public Map<String, FieldMetadata<IMetadataProvider>> getFieldMetadata() {
        return METADATA;
    }

    public boolean hasDsIdentifier() {
        return !TextUtils.isEmpty(dsIdentifier);
    }

    public String getDsIdentifier() {
        return dsIdentifier;
    }

    public void setDsIdentifier(String dsIdentifier) {
        this.dsIdentifier = dsIdentifier;
    }

    public UUID getThreeDSServerTransID() {
        return threeDSServerTransID;
    }
}
