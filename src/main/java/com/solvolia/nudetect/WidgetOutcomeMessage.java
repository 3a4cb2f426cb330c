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
 * The outcome of an authentication, handed to the app.
 */
public class WidgetOutcomeMessage extends AbstractConvertible {

    /** The field metadata keyed by the JSON names. */
    private static final Map<String, FieldMetadata<IMetadataProvider>> METADATA = new HashMap<>();

    static {
        METADATA.put("transStatus", FieldMetadata.of(Init.Type.STRING, TransactionStatus.class,
            WidgetOutcomeMessage::getTransStatus,
            WidgetOutcomeMessage::setTransStatus, TransactionStatus::fromObject, null));
    }

    private TransactionStatus transStatus;

    /**
     * Reads an outcome from a decoded JSON body.
     *
     * @param data The decoded JSON body.
     * @return The outcome.
     * @throws JsonDecodeException If the body cannot be read.
     */
    public static WidgetOutcomeMessage fromMap(Map<String, Object> data) throws JsonDecodeException {
        WidgetOutcomeMessage message = new WidgetOutcomeMessage();
        new JsonSerializer().readMapIntoInstance(message, data, data);
        return message;
    }

    /** @see IMetadataProvider#getFieldMetadata() */
    @Override
    public Map<String, FieldMetadata<IMetadataProvider>> getFieldMetadata() {
        return METADATA;
    }

    public TransactionStatus getTransStatus() {
        return transStatus;
    }

    public void setTransStatus(TransactionStatus transStatus) {
        this.transStatus = transStatus;
    }
}
