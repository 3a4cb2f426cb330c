package com.privador.android.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.emvco.threeds.core.ui.ButtonType;

public abstract class ChallengeUiFragment extends Fragment {
    /**
     * View object for displaying {@code challengeInfoHeader}.
     */
    @Nullable
    private TextView headerLabel;

    /**
     * View object to display {@code challengeInfoText}.
     */
    @Nullable
    private TextView infoText;

    /**
     * View object to display {@code challengeAddInfo}.
     */
    @Nullable
    protected TextView addInfoText;

    /**
     * View object to display {@code challengeInfoLabel}.
     */
    @Nullable
    private TextView infoLabel;

    /**
     * View object to display {@code whyInfoLabel}.
     */
    @Nullable
    private TextView whyInfoLabel;

    /**
     * View object to display {@code whyInfoText}.
     */
    @Nullable
    protected TextView whyInfoText;

    /**
     * View object to display {@code expandInfoLabel}.
     */
    @Nullable
    private TextView expandInfoLabel;

    /**
     * View object to display {@code expandInfoText}.
     */
    @Nullable
    protected TextView expandInfoText;

    /**
     * View object to display text input field.
     */
    @Nullable
    protected EditText dataEntryField;

    /**
     * View object to display submit button.
     */
    @Nullable
    protected Button submitButton;

    /**
     * View object to display resend button.
     */
    @Nullable
    protected Button resendButton;

    /**
     * Clickable area that expands the "why" info text.
     */
    @Nullable
    protected View whyInfoLabelArea;

    /**
     * Clickable area that expands the "expand" info text.
     */
    @Nullable
    protected View expandInfoLabelArea;

    /**
     * View object to display indicator of "why.." area.
     */
    @Nullable
    protected TextView whyInfoIndicator;

    /**
     * View object to display indicator of "expand.." area.
     */
    @Nullable
    protected TextView expandInfoIndicator;

    /**
     * {@link ChallengeResponseMessage} for current transaction.
     */
    ChallengeResponseMessage response;

    /**
     * Current transaction object.
     */
    SdkTransactionContext transaction;

    /**
     * Challenge Ui Type.
     */
    UIType uiType;

    /**
     * List for holding all user interface items that can be customised by caller.
     */
    List<View> customizableViews;

    /**
     * Helper class to apply customisation to customizableViews.
     */
    UiCustomizationApplier uiCustomizer;

    private final Logger logger = new Logger(ChallengeUiFragment.class);

    ChallengeUiCallback callback;

    interface ChallengeUiCallback {
        void onResend();

        void submit(String answer);
    }

    /**
     * Set up 'expand' behaviour for info labels.
     */
    private void bindExpandToggle(final View btn,
                                  final TextView labelView,
                                  final TextView infoView,
                                  final TextView indicatorView) {
        // we should bind only if label is visible
        if (labelView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(infoView.getText())) {
            btn.setOnClickListener(v -> {
                if (infoView.getVisibility() == View.VISIBLE) {
                    infoView.setVisibility(View.GONE);
                    indicatorView.setText("+");
                } else {
                    infoView.setVisibility(View.VISIBLE);
                    indicatorView.setText("-");
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * Set the text, or hide the view in case source string is empty.
     */

    private void setTextOrHide(final TextView view, final String labelText) {
        if (view != null) {
            if (TextUtils.isEmpty(labelText)) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(labelText);
            }
        }
    }

    /**
     * Add view to list for later customization.
     */
    private void addCustomizableView(final View view) {
        if (view != null) {
            customizableViews.add(view);
        }
    }

    /**
     * Fill header, label and info text from the challenge response.
     */
    protected void populateHeaderAndText() {
        setTextOrHide(headerLabel, response.getChallengeInfoHeader());
        setTextOrHide(infoLabel, response.getChallengeInfoLabel());
        setTextValue(infoText, response.getChallengeInfoText());
    }

    /**
     * Bind info UI components with UI id defined in layout.
     */
    protected void bindViews(final View fragmentView) {
        headerLabel = fragmentView.findViewById(R.id.info_header);
        if (headerLabel != null) {
            headerLabel.setTag("HEADER_LABEL");
        }
        addCustomizableView(headerLabel);

        ImageView warnIcon = fragmentView.findViewById(R.id.warning_icon);
        if (warnIcon != null && response.challengeInfoTextIndicator == ChallengeInfoTextIndicator.DISPLAY) {
            warnIcon.setVisibility(View.VISIBLE);
        }

        infoText = fragmentView.findViewById(R.id.info_text);
        addCustomizableView(infoText);

        addInfoText = fragmentView.findViewById(R.id.add_info_text);
        if (addInfoText != null) {
            addCustomizableView(addInfoText);
        }

        infoLabel = fragmentView.findViewById(R.id.info_label);
        addCustomizableView(infoLabel);

        whyInfoLabel = fragmentView.findViewById(R.id.why_info_label);
        addCustomizableView(whyInfoLabel);

        whyInfoText = fragmentView.findViewById(R.id.why_info_text);
        addCustomizableView(whyInfoText);

        expandInfoLabel = fragmentView.findViewById(R.id.expand_info_label);
        addCustomizableView(expandInfoLabel);

        expandInfoText = fragmentView.findViewById(R.id.expand_info_text);
        addCustomizableView(expandInfoText);

        dataEntryField = fragmentView.findViewById(R.id.editText);
        addCustomizableView(dataEntryField);

        submitButton = fragmentView.findViewById(R.id.submit_btn);
        if (submitButton != null) {
            submitButton.setTag("SUBMIT_BUTTON");
        }
        addCustomizableView(submitButton);

        resendButton = fragmentView.findViewById(R.id.resend_btn);
        if (resendButton != null && !(this instanceof HtmlFragment)) {
            resendButton.setTag("RESEND_BUTTON");
        }
        addCustomizableView(resendButton);

        whyInfoLabelArea = fragmentView.findViewById(R.id.why_info_label1_area);
        whyInfoIndicator = fragmentView.findViewById(R.id.why_info_label1_expandability_indicator);

        expandInfoLabelArea = fragmentView.findViewById(R.id.expand_info_label1_area);
        expandInfoIndicator = fragmentView.findViewById(R.id.expand_info_label1_expandability_indicator);
    }

    /**
     * Set text value into specific view object
     *
     * @param view previously binded in @bindViews() UI component
     * @param text string for display
     */
    protected void setTextValue(final TextView view,
                                final String text) {
        view.setText(text);
    }

    void setCallback(ChallengeUiCallback listener) {
        this.callback = listener;
    }

    /**
     * Show error dialog.
     */
    protected void showErrorDialog(final String message,
                                   @Nullable final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder errorDialogBuilder =
                new AlertDialog.Builder(getActivity()).setMessage(message);
        DialogInterface.OnClickListener handler = listener == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,
                                final int which) {
                getActivity().finish();
            }
        } : listener;
        errorDialogBuilder.setPositiveButton(getString(R.string.threeds_ok_label),
                handler);

        errorDialogBuilder.create();
        errorDialogBuilder.show();
    }

    /**
     * Apply credit card issuer and payment system images.
     */
    protected void bindCardImages(View fragmentView) {
        if (transaction.getIssuerImageHolder() != null && transaction.getIssuerImageHolder().getBitmap() != null) {
            ((ImageView) fragmentView.findViewById(R.id.issuer_img)).setImageBitmap(transaction
                    .getIssuerImageHolder()
                    .getBitmap());
        }

        if (transaction.getPsImageHolder() != null && transaction.getPsImageHolder().getBitmap() != null) {
            ((ImageView) fragmentView.findViewById(R.id.payment_system_img)).setImageBitmap(transaction.getPsImageHolder()
                    .getBitmap());
        }
    }

    /**
     * Set resend label into corresponding view
     *
     */
    protected void populateResendButton() {
        setTextOrHide(resendButton, response.getResendInformationLabel());
    }

    /**
     * Place submit label into button.
     */
    protected void bindSubmitButton() {
        setTextValue(submitButton, response.getSubmitAuthenticationLabel());
    }

    /**
     * Populate "why", "expand", "add" info views.
     */
    protected void populateExpandInfo() {
        setTextOrHide(addInfoText, response.getChallengeAddInfo());

        setTextOrHide(whyInfoLabel, response.getWhyInfoLabel());
        setTextOrHide(whyInfoText, response.getWhyInfoText());
        setTextOrHide(expandInfoLabel, response.getExpandInfoLabel());
        setTextOrHide(expandInfoText, response.getExpandInfoText());

        bindExpandToggle(whyInfoLabelArea, whyInfoLabel, whyInfoText, whyInfoIndicator);
        bindExpandToggle(expandInfoLabelArea, expandInfoLabel, expandInfoText, expandInfoIndicator);
    }

    /**
     * Call UICustomization callback for every applicable custom view object.
     */
    protected void customizeViews() {
        for (View view : customizableViews) {
            if (view instanceof Button) {
                if ("SUBMIT_BUTTON".equals(view.getTag())) {
                    uiCustomizer.applyButtonCustomization((Button) view, ButtonType.SUBMIT);
                } else if ("RESEND_BUTTON".equals(view.getTag())) {
                    uiCustomizer.applyButtonCustomization((Button) view, ButtonType.RESEND);
                } else {
                    continue;
                }
            } else if (view instanceof EditText) {
                uiCustomizer.applyTextBoxCustomization((EditText) view);
            } else if (view instanceof TextView) {
                if ("HEADER_LABEL".equals(view.getTag())) {
                    uiCustomizer.applyHeadingCustomization((TextView) view);
                } else {
                    uiCustomizer.applyTextCustomization((TextView) view);
                }
            } else {
                logger.warn("UICustomization does not support " + view.getClass() + " type!");
            }
        }
    }

    /**
     * Send the screen's answer; the base screen has no data entry, so it sends none.
     */
    void submitAnswer() {
        callback.submit(null);
    }

    /**
     * Set resend listener
     */
    protected void setResendListener() {
        resendButton.setOnClickListener(view -> callback.onResend());
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customizableViews = new ArrayList<>();
    }
}
