// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core), which no package registry serves.
package org.emvco.threeds.core.exceptions;

public class SDKRuntimeException extends RuntimeException {
    /**
     * The error code is taken as the API has it; nothing here reads it back.
     */
    public SDKRuntimeException(String message, String errorCode, Throwable cause) {
        super(message, cause);
    }
}
