// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core), which no package registry serves.
package org.emvco.threeds.core;

/**
 * Holds the four error fields given at construction and returns them unchanged.
 */
public class ErrorMessage {
    private final String transactionID;
    private final String errorCode;
    private final String errorDescription;
    private final String errorDetails;

    public ErrorMessage(String transactionID, String errorCode, String errorDescription, String errorDetails) {
        this.transactionID = transactionID;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorDetails = errorDetails;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorDetails() {
        return errorDetails;
    }
}
