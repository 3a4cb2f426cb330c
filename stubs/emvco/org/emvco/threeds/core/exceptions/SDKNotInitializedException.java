// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core), which no package registry serves.
package org.emvco.threeds.core.exceptions;

public class SDKNotInitializedException extends RuntimeException {
    public SDKNotInitializedException(String message, Throwable cause) {
        super(message, cause);
    }
}
