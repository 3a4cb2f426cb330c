// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core.ui), which no package registry serves.
package org.emvco.threeds.core.ui;

public enum ButtonType {
    SUBMIT,
    RESEND,
    CANCEL
}
