/*
 * Builds the single-choice screen: after the common header, buttons and images, it adds one radio
 * button per entry of the response's select map, in the map's iteration order. Submitting sends
 * the key of the checked option, or shows an error dialog when no option is chosen.
 */
package com.privador.android.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Map;

public class ThreeDsSingleSelectFragment extends ChallengeUiFragment {
  protected RadioGroup radioGroup;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_three_ds_single_select, container, false);
    bindViews(root);

    populateHeaderAndText();
    populateResendButton();
    bindSubmitButton();

    populateExpandInfo();
    customizeViews();
    setResendListener();
    bindCardImages(root);

    radioGroup = root.findViewById(R.id.selection_container);
    if (response.getChallengeSelectMap() != null) {
      for (Map.Entry<String, String> entry : response.getChallengeSelectMap().entrySet()) {
        RadioButton radioButton = new RadioButton(getContext());

        // The cardholder sees the entry's value, while the tag keeps its key, and submitAnswer
        // sends that key.
        radioButton.setText(entry.getValue());
        // id must be > 0
        radioButton.setId(Math.abs(entry.getKey().hashCode()));
        radioButton.setTag(entry.getKey());

        radioGroup.addView(radioButton);
        // Customisation is applied to each button after it is added, since the buttons are made
        // here in code rather than in the layout.
        uiCustomizer.applyTextCustomization(radioButton);
      }
    }

    submitButton.setOnClickListener(new SubmitButtonClickListener(this));
    return root;
  }

  @Override
  void submitAnswer() {
    // getCheckedRadioButtonId returns -1 when nothing is checked, and no view has that id, so
    // checked is then null.
    View checked = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
    if (checked == null) {
      showErrorDialog(getString(R.string.threeds_no_choice_msg), null);
    } else {
      callback.submit(checked.getTag().toString());
    }
  }
}
