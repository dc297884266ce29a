/*
 * A settings preference that opens a dialog for editing a recipient's first and last name. The
 * dialog's title, buttons and hints are French when MainActivity.selectedLanguage equals "FR" and
 * English otherwise. The names live only in two fields: init seeds them, the dialog shows them,
 * and the positive button stores the edited text. The class calls no persist method, so callers
 * read the values through the getters.
 */
package com.renvaza.hydrasysteme_sav.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.renvaza.hydrasysteme_sav.MainActivity;
import com.renvaza.hydrasysteme_sav.R;

public class RecipientDialogPreference extends DialogPreference implements DialogInterface.OnClickListener {

	/**
	 * Both fields start as empty strings, so the dialog shows blank fields until init or a
	 * confirmed edit sets them.
	 */
	private String recipientLastNameValue = "";
	private String recipientFirstNameValue = "";

	public RecipientDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout must contain editText1 for the first name and editText2 for the last name.
		// Both onCreateDialogView and onClick look them up by these ids.
		setDialogLayoutResource(R.layout.recipient_dialog_preference);
		if (MainActivity.selectedLanguage.equals("FR")) {
			setDialogTitle(R.string.activity_settings_recipient_dialog_title);
			setPositiveButtonText(R.string.activity_settings_recipient_dialog_positive_button);
			setNegativeButtonText(R.string.activity_settings_recipient_dialog_negative_button);
		} else {
			setDialogTitle(R.string.activity_settings_recipient_dialog_title_en);
			setPositiveButtonText(R.string.activity_settings_recipient_dialog_positive_button_en);
			setNegativeButtonText(R.string.activity_settings_recipient_dialog_negative_button_en);
		}
	}

	@Override
	protected View onCreateDialogView() {
		// The view is refilled from the fields each time the dialog opens, so edits from a dialog
		// that was cancelled are not shown again.
		View v = super.onCreateDialogView();

		if (MainActivity.selectedLanguage.equals("FR")) {
			((EditText) v.findViewById(R.id.editText1)).setHint(R.string.activity_settings_recipient_dialog_prenom_hint);
			((EditText) v.findViewById(R.id.editText2)).setHint(R.string.activity_settings_recipient_dialog_nom_hint);
		} else {
			((EditText) v.findViewById(R.id.editText1)).setHint(R.string.activity_settings_recipient_dialog_prenom_hint_en);
			((EditText) v.findViewById(R.id.editText2)).setHint(R.string.activity_settings_recipient_dialog_nom_hint_en);
		}

		((EditText) v.findViewById(R.id.editText2)).setText(recipientLastNameValue);
		((EditText) v.findViewById(R.id.editText1)).setText(recipientFirstNameValue);
		((EditText) v.findViewById(R.id.editText1)).requestFocus();

		return v;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Only the positive button copies the texts back. The negative button or dismissing the
		// dialog leaves the previous values unchanged.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			recipientLastNameValue = ((EditText) getDialog().findViewById(R.id.editText2)).getText().toString();
			recipientFirstNameValue = ((EditText) getDialog().findViewById(R.id.editText1)).getText().toString();
		}

	}

	/**
	 * Sets the values shown the next time the dialog opens, without updating a dialog that is
	 * already on screen.
	 */
	public void init(String firstName, String lastName) {
		recipientFirstNameValue = firstName;
		recipientLastNameValue = lastName;
	}

	public String getLastNameValue() {
		return recipientLastNameValue;
	}

	public String getFirstNameValue() {
		return recipientFirstNameValue;
	}
}
