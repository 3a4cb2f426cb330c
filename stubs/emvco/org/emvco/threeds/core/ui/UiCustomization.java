// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core.ui), which no package registry serves.
package org.emvco.threeds.core.ui;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Keeps one button customization per ButtonType in a map, and one each for label, text box and
 * toolbar.
 */
public class UiCustomization implements Serializable {
    private final HashMap<ButtonType, ButtonCustomization> buttonCustomizations = new HashMap<>();
    private LabelCustomization labelCustomization;
    private TextBoxCustomization textBoxCustomization;
    private ToolbarCustomization toolbarCustomization;
    private Integer theme;

    public void setButtonCustomization(ButtonCustomization buttonCustomization, ButtonType buttonType) {
        // A null buttonType is stored as a map key here; the EMVCo API throws
        // InvalidInputException instead.
        buttonCustomizations.put(buttonType, buttonCustomization);
    }

    public ButtonCustomization getButtonCustomization(ButtonType buttonType) {
        return buttonCustomizations.get(buttonType);
    }

    public LabelCustomization getLabelCustomization() {
        return labelCustomization;
    }

    public void setLabelCustomization(LabelCustomization labelCustomization) {
        this.labelCustomization = labelCustomization;
    }

    public TextBoxCustomization getTextBoxCustomization() {
        return textBoxCustomization;
    }

    public void setTextBoxCustomization(TextBoxCustomization textBoxCustomization) {
        this.textBoxCustomization = textBoxCustomization;
    }

    public ToolbarCustomization getToolbarCustomization() {
        return toolbarCustomization;
    }

    public void setToolbarCustomization(ToolbarCustomization toolbarCustomization) {
        this.toolbarCustomization = toolbarCustomization;
    }

    /**
     * Returns the style resource applied to the challenge screen's theme, or null for none.
     */
    public Integer getTheme() {
        return theme;
    }

    public void setTheme(Integer theme) {
        this.theme = theme;
    }
}
