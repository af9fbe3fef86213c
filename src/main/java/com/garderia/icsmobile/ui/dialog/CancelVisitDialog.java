/*
 * Builds a cancel-visit confirmation dialog from a JSON array of rules, where each rule becomes
 * plain text, a text field or a checkbox, in array order. Required fields control the positive
 * button: each text edit or checkbox change calls updateDialogButton, which enables the button
 * only when every required field is filled or checked. On confirm, each field's value is gathered
 * into a JSONObject keyed by field name and passed to the listener. show() must be called to
 * display the dialog and set the button's starting state.
 */
package com.garderia.icsmobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garderia.icsmobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelVisitDialog {

	private AlertDialog dialog;

	private LinearLayout linearLayout;
	/**
	 * Holds only the input rules, in array order; plain-text rules are not tracked because they
	 * never block the button or carry a value.
	 */
	private ArrayList<RuleField> ruleFields;

	public interface RulesAcceptedListener {
		void onSuccess(JSONObject json);
	}

	/**
	 * A rule with no "text" key throws a JSONException. The catch is inside the loop, so that one
	 * rule is skipped and the remaining rules are still built.
	 */
	public CancelVisitDialog(Activity activity, final RulesAcceptedListener rulesAcceptedListener, JSONArray rules) {

		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_cancel_visit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.schedule_cancel_visit);
		builder.setView(layout);
		builder.setPositiveButton(R.string.schedule_cancel_visit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendJSONCallback(rulesAcceptedListener);
			}
		});
		builder.setNegativeButton(R.string.never_mind, null);
		dialog = builder.create();

		linearLayout = layout.findViewById(R.id.linear_layout);
		ruleFields = new ArrayList<>();

		for (int i = 0; i < rules.length(); i ++) {
			try {
				JSONObject object = rules.getJSONObject(i);
				String text = object.getString("text");

				// Without an "input" flag the rule defaults to plain text.
				boolean isInput = object.optBoolean("input", false);

				if (isInput) {
					// optString gives an empty string when "type" is missing, so the comparisons
					// below cannot fail on null. An input rule whose type is neither textarea nor
					// checkbox adds nothing.
					String type = object.optString("type");
					boolean isRequired = object.optBoolean("required", false);
					if (type.equals("textarea")) {
						addEditText(object.optString("fieldname"), text, isRequired);
					}
					else if (type.equals("checkbox")) {
						addCheckBox(object.optString("fieldname"), text, isRequired);
					}
				}
				else {
					addTextView(text);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * AlertDialog only creates its buttons when it is shown, so the button state can only be set
	 * after dialog.show().
	 */
	public void show() {
		dialog.show();
		// if there are any rules that must be accepted to cancel then disable
		// the cancel button at first
		updateDialogButton();
	}

	private final TextWatcher editTextChangeListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void afterTextChanged(Editable s) {
			// if any of the required fields have not been filled in, disable the button
			updateDialogButton();
		}
	};

	private final CompoundButton.OnCheckedChangeListener checkBoxChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			updateDialogButton();
		}
	};

	/**
	 * Disables the button at the first field that is not passable. With no input fields, or none
	 * required, the button stays enabled.
	 */
	private void updateDialogButton() {
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		for (RuleField ruleField : ruleFields) {
			if (!ruleField.isPassable()) {
				button.setEnabled(false);
				return;
			}
		}
		button.setEnabled(true);
	}

	/**
	 * For example, a text field named note holding "late" and a checked box named ok give
	 * {"note":{"value":"late"},"ok":{"value":true}}. Optional fields are included even when empty.
	 * A repeated field name keeps only the later value, because put overwrites it.
	 */
	private void sendJSONCallback(RulesAcceptedListener rulesAcceptedListener) {
		// collect the json data
		JSONObject data = new JSONObject();
		for (RuleField field : ruleFields) {
			View view = field.getView();
			try {
				if (view instanceof EditText) {
					JSONObject fieldData = new JSONObject();
					fieldData.put("value", ((EditText) view).getText().toString());
					data.put(field.getFieldName(), fieldData);
				}
				else if(view instanceof CheckBox) {
					JSONObject fieldData = new JSONObject();
					fieldData.put("value", ((CheckBox) view).isChecked());
					data.put(field.getFieldName(), fieldData);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		rulesAcceptedListener.onSuccess(data);
	}

	private void addTextView(String text) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The dimension resource is converted to pixels and cast to int, which drops any fraction.
		params.topMargin = (int)linearLayout.getResources().getDimension(R.dimen.cancel_dialog_vertical_padding);
		params.bottomMargin = (int)linearLayout.getResources().getDimension(R.dimen.cancel_dialog_vertical_padding);
		TextView textView = new TextView(linearLayout.getContext());
		textView.setLayoutParams(params);
		textView.setText(text);

		linearLayout.addView(textView);
	}

	private void addEditText(String fieldName, String hint, boolean isRequired) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)linearLayout.getResources().getDimension(R.dimen.cancel_dialog_vertical_padding);
		params.bottomMargin = (int)linearLayout.getResources().getDimension(R.dimen.cancel_dialog_vertical_padding);
		EditText editText = new EditText(linearLayout.getContext());
		editText.setLayoutParams(params);
		editText.setHint(hint);
		// Single-line text input that capitalises the start of each sentence.
		editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);

		linearLayout.addView(editText);
		// Each edit re-runs the required-field check, so the button follows the text as the user
		// types.
		editText.addTextChangedListener(editTextChangeListener);

		ruleFields.add(new RuleField(editText, fieldName, isRequired));
	}

	private void addCheckBox(String fieldName, String checkboxText, boolean isRequired) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)linearLayout.getResources().getDimension(R.dimen.cancel_dialog_vertical_padding);
		params.bottomMargin = (int)linearLayout.getResources().getDimension(R.dimen.cancel_dialog_vertical_padding);
		CheckBox checkBox = new CheckBox(linearLayout.getContext());
		checkBox.setLayoutParams(params);
		checkBox.setText(checkboxText);

		linearLayout.addView(checkBox);

		checkBox.setOnCheckedChangeListener(checkBoxChangeListener);

		ruleFields.add(new RuleField(checkBox, fieldName, isRequired));
	}

	/**
	 * Pairs an input view with the field name it is reported under and whether it must be
	 * completed before cancelling.
	 */
	private class RuleField {

		private View view;
		private String fieldName;
		private boolean isRequired;

		RuleField(View view, String fieldName, boolean isRequired) {
			this.view = view;
			this.fieldName = fieldName;
			this.isRequired = isRequired;
		}

		View getView() {
			return view;
		}

		String getFieldName() {
			return fieldName;
		}

		/**
		 * An optional field always passes. A required text field passes once it has any
		 * characters, and a space counts. A required checkbox passes only while it is checked.
		 */
		boolean isPassable() {
			if (!isRequired) {
				return true;
			}

			if (view instanceof EditText) {
				return !((EditText) view).getText().toString().isEmpty();
			}
			else if (view instanceof CheckBox) {
				return ((CheckBox) view).isChecked();
			}
			else {
				// if not something we recognise, therefore it can't be required
				return true;
			}
		}
	}

}
