/*
 * Collects the tags of the checked boxes in the multi-select fragment and submits them joined by
 * commas. When nothing is checked it shows an error dialog instead.
 */
package com.privador.android.sdk;

import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

class SelectionClickListener implements View.OnClickListener {
  final ThreeDsMultiSelectFragment fragment;

  SelectionClickListener(ThreeDsMultiSelectFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    List<String> selectedChoices = new ArrayList<>();

    for (CheckBox checkBox : fragment.checkBoxes) {
      if (checkBox.isChecked()) {
        // The tag holds the choice key set in onCreateView, not the text shown to the user.
        selectedChoices.add(checkBox.getTag().toString());
      }
    }

    if (selectedChoices.isEmpty()) {
      fragment.showErrorDialog(fragment.getString(R.string.threeds_no_choice_msg), null);
    } else {
      fragment.callback.submit(fragment.joinWithCommas(selectedChoices));
    }
  }
}
