// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core), which no package registry serves.
package org.emvco.threeds.core;

import android.content.Context;

import org.emvco.threeds.core.ui.UiCustomization;

public interface ThreeDS2Service {
    void initialize(Context applicationContext, ConfigParameters configParameters, String locale,
                    UiCustomization uiCustomization);

    Transaction createTransaction(String directoryServerID, String messageVersion);
}
