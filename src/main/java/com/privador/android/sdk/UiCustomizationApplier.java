/*
 * Applies the app's UiCustomization settings to challenge screen views: buttons, text boxes,
 * heading and body labels, check boxes, the toolbar and the activity theme. The constructor splits
 * the customization into its label, text box and toolbar parts and its theme. Each apply method
 * returns without change when its part is null, so a null UiCustomization makes every method a
 * no-op. Colours go through Color.parseColor and fonts are looked up among system fonts before
 * assets. Backgrounds come from a drawable resource on the Drawable* subclasses or from a
 * GradientDrawable built from radius, colour and border settings, and zero sizes and null strings
 * mean not set.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privador.android.sdk.customization.DrawableButtonCustomization;
import com.privador.android.sdk.customization.DrawableLabelCustomization;
import com.privador.android.sdk.customization.DrawableTextBoxCustomization;

import java.lang.reflect.Field;
import java.util.Map;

import org.emvco.threeds.core.ui.ButtonCustomization;
import org.emvco.threeds.core.ui.ButtonType;
import org.emvco.threeds.core.ui.LabelCustomization;
import org.emvco.threeds.core.ui.TextBoxCustomization;
import org.emvco.threeds.core.ui.ToolbarCustomization;
import org.emvco.threeds.core.ui.UiCustomization;

final class UiCustomizationApplier {
    private final static String TAG = "ce";
    private final Logger logger = new Logger(UiCustomizationApplier.class);
    private Context context;
    private UiCustomization uiCustomization;
    private LabelCustomization labelCustomization;
    private ToolbarCustomization toolbarCustomization;
    private TextBoxCustomization textBoxCustomization;
    /**
     * Holds the theme style resource id, which is null when no customization was given.
     */
    private Integer theme;

    UiCustomizationApplier(Context context, UiCustomization uiCustomization) {
        this.context = context;
        if (uiCustomization != null) {
            this.uiCustomization = uiCustomization;
            this.labelCustomization = uiCustomization.getLabelCustomization();
            this.textBoxCustomization = uiCustomization.getTextBoxCustomization();
            this.toolbarCustomization = uiCustomization.getToolbarCustomization();
            this.theme = uiCustomization.getTheme();
        }
    }

    /**
     * Context.getDrawable exists only from API 21, so older versions go through
     * Resources.getDrawable.
     */
    private Drawable getDrawable(int drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return context.getResources().getDrawable(drawable);
        else
            return context.getDrawable(drawable);
    }

    private void applyBackgroundColor(String bgColor, GradientDrawable gradientDrawable) {
        gradientDrawable.setColor(Color.parseColor(bgColor));
    }

    /**
     * Looks the name up in the system font map, read by reflection from Typeface's private field
     * sSystemFontMap, and a hit creates the system typeface. Anything else, including a missing
     * field or refused access, falls back to loading the name as an asset path. The field is
     * static, so the instance passed to get is ignored.
     */
    private void applyFont(String fontName, TextView view) {
        try {
            Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field fontMapField = Typeface.class.getDeclaredField("sSystemFontMap");
            fontMapField.setAccessible(true);
            Map fontMap = (Map) fontMapField.get(typeface);
            if (fontMap != null && fontMap.keySet().contains(fontName))
                view.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
            else
                applyFontFromAssets(fontName, view); // not a system font, try the assets
        } catch (NoSuchFieldException e) {
            logger.log("Looks like android implementation was changed", e);
            applyFontFromAssets(fontName, view);
        } catch (Exception e) {
            applyFontFromAssets(fontName, view); // we will try to create from asset.
        }
    }

    /**
     * Treats fontname as a path inside the app's assets, and a missing or invalid file is logged
     * while the view keeps its current typeface.
     */
    private void applyFontFromAssets(String fontname, TextView view) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontname);
            if (typeface != null) {
                view.setTypeface(typeface);
            }
        } catch (Exception f) {
            logger.log("Invalid path to font in assets was given", f);
        }
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
     * IllegalArgumentException for an unrecognized string. Nothing here catches that exception, so
     * it reaches the caller.
     */
    private void applyTextColor(String textColor, TextView textView) {
        textView.setTextColor(Color.parseColor(textColor));
    }

    /**
     * Button settings are looked up per ButtonType, so each kind of button can be styled on its
     * own, and a type with no customization leaves the button untouched.
     */
    void applyButtonCustomization(Button button, ButtonType buttonType) {
        if (uiCustomization == null) {
            return;
        }

        ButtonCustomization buttonCustomization = uiCustomization.getButtonCustomization(buttonType);

        if (buttonCustomization != null) {
            Drawable buttonBackground = null;
            // A nonzero drawable resource takes priority. Only without one is a rectangle
            // GradientDrawable built, and only when a corner radius or background colour is set;
            // otherwise the existing background stays.
            if (buttonCustomization instanceof DrawableButtonCustomization
                    && ((DrawableButtonCustomization) buttonCustomization).getBackgroundResource() != 0) {
                DrawableButtonCustomization drawableButtonCustomization = (DrawableButtonCustomization) buttonCustomization;
                buttonBackground = getDrawable(drawableButtonCustomization.getBackgroundResource());
                button.setBackground(buttonBackground);
            } else if (buttonCustomization.getCornerRadius() != 0
                    || buttonCustomization.getBackgroundColor() != null) {
                buttonBackground = new GradientDrawable();
                ((GradientDrawable) buttonBackground).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable) buttonBackground).setColor(Color.TRANSPARENT);
                if (buttonCustomization.getBackgroundColor() != null) {
                    applyBackgroundColor(buttonCustomization.getBackgroundColor(), (GradientDrawable) buttonBackground);
                }
                if (buttonCustomization.getCornerRadius() != 0) {
                    ((GradientDrawable) buttonBackground).setCornerRadius(buttonCustomization.getCornerRadius());
                }
                button.setBackground(buttonBackground);
            }

            if (buttonCustomization.getTextFontName() != null) {
                applyFont(buttonCustomization.getTextFontName(), button);
            }

            if (buttonCustomization.getTextColor() != null) {
                applyTextColor(buttonCustomization.getTextColor(), button);
            }

            // setTextSize with a single argument uses scaled pixels, so a value of 16 means 16sp.
            if (buttonCustomization.getTextFontSize() != 0) {
                button.setTextSize(buttonCustomization.getTextFontSize());
            }
        }
    }

    /**
     * Text size, colour and font are applied before the background, so they take effect even when
     * the method later returns without touching the background.
     */
    void applyTextBoxCustomization(EditText textBox) {
        if (textBoxCustomization != null) {

            if (textBoxCustomization.getTextFontSize() != 0) {
                textBox.setTextSize(textBoxCustomization.getTextFontSize());
            }

            if (textBoxCustomization.getTextColor() != null) {
                applyTextColor(textBoxCustomization.getTextColor(), textBox);
            }

            if (textBoxCustomization.getTextFontName() != null) {
                applyFont(textBoxCustomization.getTextFontName(), textBox);
            }

            Drawable textBoxBackground;
            // Background priority matches buttons: a nonzero drawable resource comes first, then a
            // GradientDrawable when radius, border width or border colour is set, and otherwise
            // the existing background is kept.
            if (textBoxCustomization instanceof DrawableTextBoxCustomization
                    && ((DrawableTextBoxCustomization) textBoxCustomization).getBackgroundResource() != 0) {
                DrawableTextBoxCustomization drawableTextBoxCustomization = (DrawableTextBoxCustomization) textBoxCustomization;
                textBoxBackground = getDrawable(drawableTextBoxCustomization.getBackgroundResource());
            } else if (textBoxCustomization.getCornerRadius() != 0
                    || textBoxCustomization.getBorderWidth() != 0
                    || textBoxCustomization.getBorderColor() != null) {
                textBoxBackground = new GradientDrawable();
                ((GradientDrawable) textBoxBackground).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable) textBoxBackground).setColor(Color.TRANSPARENT);
                // Black is the border colour when only width or radius is given. For example,
                // width 2 and radius 8 give a 2-pixel black stroke with 8-pixel corners over a
                // transparent fill, since setStroke and setCornerRadius take pixels.
                String borderColor = "#000000";
                if (textBoxCustomization.getBorderColor() != null) {
                    borderColor = textBoxCustomization.getBorderColor();
                }
                ((GradientDrawable) textBoxBackground).setStroke(textBoxCustomization.getBorderWidth(), Color.parseColor(borderColor));

                if (textBoxCustomization.getCornerRadius() != 0) {
                    ((GradientDrawable) textBoxBackground).setCornerRadius(textBoxCustomization.getCornerRadius());
                }
            } else {
                return;
            }

            textBox.setBackground(textBoxBackground);
        }
    }

    /**
     * Uses the heading-specific font, colour and size of LabelCustomization, but the same drawable
     * background resource as applyTextCustomization.
     */
    void applyHeadingCustomization(TextView headingTextView) {
        if (labelCustomization == null) {
            return;
        }

        if (labelCustomization.getHeadingTextFontName() != null) {
            applyFont(labelCustomization.getHeadingTextFontName(), headingTextView);
        }

        if (labelCustomization.getHeadingTextColor() != null) {
            applyTextColor(labelCustomization.getHeadingTextColor(), headingTextView);
        }

        if (labelCustomization.getHeadingTextFontSize() != 0) {
            headingTextView.setTextSize(labelCustomization.getHeadingTextFontSize());
        }

        if (labelCustomization instanceof DrawableLabelCustomization) {
            DrawableLabelCustomization drawableLabelCustomization = (DrawableLabelCustomization) labelCustomization;
            if (drawableLabelCustomization.getBackgroundResource() != 0) {
                headingTextView.setBackground(getDrawable(drawableLabelCustomization.getBackgroundResource()));
            }
        }
    }


    /**
     * applyStyle with force true overrides attributes the theme already defines. Views inflated
     * earlier keep what they already resolved, so this belongs before the content view is created.
     */
    void applyTheme(AppCompatActivity activity) {
        if (theme != null) {
            activity.getTheme().applyStyle(theme, true);
        }
    }

    /**
     * Only the title view gets the text colour, font and size, and the cancel button gets just its
     * label text. The background colour needs the activity's support action bar to exist.
     */
    void applyToolbarCustomization(ChallengeFlowActivity activity) {
        if (toolbarCustomization != null) {
            TextView headingView = activity.getTitleView();
            Button cancelButton = activity.cancelButton;

            if (toolbarCustomization.getBackgroundColor() != null) {
                activity.
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                                Color.parseColor(toolbarCustomization.getBackgroundColor())));
            }
            if (toolbarCustomization.getHeaderText() != null) {
                headingView.setText(toolbarCustomization.getHeaderText());
            }
            if (toolbarCustomization.getButtonText() != null) {
                cancelButton.setText(toolbarCustomization.getButtonText());
            }
            if (toolbarCustomization.getTextColor() != null) {
                applyTextColor(toolbarCustomization.getTextColor(), headingView);
            }
            if (toolbarCustomization.getTextFontName() != null) {
                applyFont(toolbarCustomization.getTextFontName(), headingView);
            }
            if (toolbarCustomization.getTextFontSize() != 0) {
                headingView.setTextSize(toolbarCustomization.getTextFontSize());
            }
        }
    }


    /**
     * Styles body label text with the non-heading LabelCustomization fields, and a nonzero
     * drawable resource on DrawableLabelCustomization replaces the view's background.
     */
    void applyTextCustomization(TextView textView) {
        if (labelCustomization != null) {
            if (labelCustomization.getTextFontName() != null) {
                applyFont(labelCustomization.getTextFontName(), textView);
            }
            if (labelCustomization.getTextColor() != null) {
                applyTextColor(labelCustomization.getTextColor(), textView);
            }
            if (labelCustomization.getTextFontSize() != 0) {
                textView.setTextSize(labelCustomization.getTextFontSize());
            }

            if (labelCustomization instanceof DrawableLabelCustomization) {
                DrawableLabelCustomization drawableLabelCustomization = (DrawableLabelCustomization) labelCustomization;
                if (drawableLabelCustomization.getBackgroundResource() != 0) {
                    textView.setBackground(getDrawable(drawableLabelCustomization.getBackgroundResource()));
                }
            }
        }
    }

    /**
     * CheckBox is a TextView, so its label gets the same styling as body text.
     */
    void customizeCheckBox(CheckBox checkBox) {
        applyTextCustomization(checkBox);
    }
}
