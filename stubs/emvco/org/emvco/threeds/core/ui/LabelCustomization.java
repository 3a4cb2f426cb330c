// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core.ui), which no package registry serves.
package org.emvco.threeds.core.ui;

/**
 * Stores heading font, colour and size unchecked; the EMVCo API throws InvalidInputException for
 * invalid input.
 */
public class LabelCustomization extends Customization {
    private String headingTextFontName;
    private String headingTextColor;
    private int headingTextFontSize;

    public String getHeadingTextFontName() {
        return headingTextFontName;
    }

    public void setHeadingTextFontName(String headingTextFontName) {
        this.headingTextFontName = headingTextFontName;
    }

    public String getHeadingTextColor() {
        return headingTextColor;
    }

    public void setHeadingTextColor(String headingTextColor) {
        this.headingTextColor = headingTextColor;
    }

    public int getHeadingTextFontSize() {
        return headingTextFontSize;
    }

    public void setHeadingTextFontSize(int headingTextFontSize) {
        this.headingTextFontSize = headingTextFontSize;
    }
}
