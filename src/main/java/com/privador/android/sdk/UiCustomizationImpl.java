package com.privador.android.sdk;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.emvco.threeds.core.ui.ButtonType;
import org.emvco.threeds.core.ui.UiCustomization;

/**
 * The SDK's copy of the UI customization the app gave at initialisation.
 */
class UiCustomizationImpl extends UiCustomization {
    UiCustomizationImpl(UiCustomization source) {
        if (source != null) {
            for (ButtonType type : ButtonType.values()) {
                if (source.getButtonCustomization(type) != null) {
                    setButtonCustomization(source.getButtonCustomization(type), type);
                }
            }
            setLabelCustomization(source.getLabelCustomization());
            setTextBoxCustomization(source.getTextBoxCustomization());
            setToolbarCustomization(source.getToolbarCustomization());
            setTheme(source.getTheme());
        }
    }

    /**
     * Returns the field names of the challenge buttons (the button types in lower case: submit, resend, cancel),
     * which an ACS HTML form's data entry leaves out.
     */
    Set<String> getButtonsNames() {
        Set<String> names = new HashSet<>();
        for (ButtonType type : ButtonType.values()) {
            names.add(type.name().toLowerCase(Locale.ROOT));
        }
        return names;
    }
}
