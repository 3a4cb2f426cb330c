/*
 * Builds the multi-select challenge screen. It inflates the layout, runs the shared header, button
 * and customization setup, and adds one checkbox per entry of the response's select map. Each box
 * shows the entry value and carries the key as its tag. Submission goes to SelectionClickListener,
 * which reads checkBoxes and joins the chosen keys with joinWithCommas.
 */
package com.privador.android.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThreeDsMultiSelectFragment extends ChallengeUiFragment {
  protected List<CheckBox> checkBoxes;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_three_ds_multi_select, container, false);
    bindViews(root);

    populateHeaderAndText();
    populateResendButton();
    bindSubmitButton();

    populateExpandInfo();
    customizeViews();
    setResendListener();
    bindCardImages(root);

    LinearLayout linearLayout = root.findViewById(R.id.selection_container);

    checkBoxes = new ArrayList<>();
    // A null map leaves checkBoxes empty, so every submit shows the no-choice error.
    if (response.getChallengeSelectMap() != null) {
      for (Map.Entry<String, String> entry : response.getChallengeSelectMap().entrySet()) {
        CheckBox checkBox = new CheckBox(getContext());

        checkBox.setText(entry.getValue());
        // id must be > 0
        checkBox.setId(Math.abs(entry.getKey().hashCode()));
        checkBox.setTag(entry.getKey());

        linearLayout.addView(checkBox);
        checkBoxes.add(checkBox);
        uiCustomizer.customizeCheckBox(checkBox);
      }
    }

    super.onCreateView(inflater, container, savedInstanceState);
    // Set after super.onCreateView, so it replaces any click listener set earlier on submitButton.
    submitButton.setOnClickListener(new SelectionClickListener(this));

    return root;
  }

  /**
   * For example, ["a","b","c"] gives "a,b,c", one item gives no comma, and an empty list gives an
   * empty string.
   */
  String joinWithCommas(List<String> selectedChoices) {
    StringBuilder selectedChoicesStr = new StringBuilder();
    for (Iterator<String> iter = selectedChoices.iterator(); iter.hasNext(); ) {
      selectedChoicesStr.append(iter.next());
      if (iter.hasNext()) {
        selectedChoicesStr.append(",");
      }
    }
    return selectedChoicesStr.toString();
  }
}
