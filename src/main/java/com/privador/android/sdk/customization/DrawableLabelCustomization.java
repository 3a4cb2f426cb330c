package com.privador.android.sdk.customization;

import org.emvco.threeds.core.ui.LabelCustomization;

/**
 * Label customization that can also give a drawable resource as the background.
 */
public class DrawableLabelCustomization extends LabelCustomization {
    private int backgroundResource;

    /**
     * Returns the background drawable resource id, or 0 for none.
     */
    public int getBackgroundResource() {
        return backgroundResource;
    }

    public void setBackgroundResource(int backgroundResource) {
        this.backgroundResource = backgroundResource;
    }
}
