// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core.ui), which no package registry serves.
package org.emvco.threeds.core.ui;

import java.io.Serializable;

/**
 * Text settings shared by every customization: font name, colour (#RRGGBB) and size.
 */
public class Customization implements Serializable {
    private String textFontName;
    private String textColor;
    private int textFontSize;

    public String getTextFontName() {
        return textFontName;
    }

    public void setTextFontName(String textFontName) {
        this.textFontName = textFontName;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getTextFontSize() {
        return textFontSize;
    }

    public void setTextFontSize(int textFontSize) {
        this.textFontSize = textFontSize;
    }
}
