/*
 * Tests SettingsActivity, a preference screen whose fields are read from and written to the shared
 * preferences. setUp stores a mail and a city, so the tests can see fields filled from stored
 * values and left out of the missing-field toast. start idles and accepts the notice dialog the
 * screen opens. enterRecipient fills the first and last names through the dialog behind the fourth
 * list row. The validate button either lists missing required fields in a toast and stays open, or
 * saves and finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED and still keeps what was
 * typed.
 */
package com.renvaza.hydrasysteme_sav.panier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.renvaza.hydrasysteme_sav.MainActivity;
import com.renvaza.hydrasysteme_sav.R;
import com.renvaza.hydrasysteme_sav.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shipping details, filled from and saved to HS_prefs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private SettingsActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.prefs().edit().putString("prefMail", "client01@pool-dealer.example").putString("prefVille", "Brest").commit();
	}

	private void start() {
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TestSupport.idle();
		// The positive button closes the notice; englishLabelsAndNotice reads that notice's title.
		TestSupport.clickButton(TestSupport.latestAlert(), DialogInterface.BUTTON_POSITIVE);
	}

	@SuppressWarnings("deprecation")
	private EditTextPreference field(String key) {
		// findPreference on this kind of activity is deprecated, hence the suppression.
		return (EditTextPreference) activity.findPreference(key);
	}

	/** Opens the recipient's dialog from the list, as a tap does, and types the names. */
	private void enterRecipient(String firstName, String lastName) {
		// The fourth row of the list (index 3) opens the recipient dialog, with the first name in
		// editText1 and the last name in editText2.
		TestSupport.clickItem((ListView) activity.findViewById(android.R.id.list), 3);
		AlertDialog dialog = TestSupport.latestAlert();
		((EditText) dialog.findViewById(R.id.editText1)).setText(firstName);
		((EditText) dialog.findViewById(R.id.editText2)).setText(lastName);
		TestSupport.clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void missingRequiredFieldsAreListedInAToast() {
		start();
		assertEquals("Brest", field("prefVille").getText());
		assertEquals("client01@pool-dealer.example", field("prefMail").getText());

		TestSupport.clickView(activity.findViewById(R.id.buttonValider));

		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast.startsWith("Les champs suivants n'ont pas été remplis : "));
		// The recipient, address and country code are listed because they are empty. The city and
		// mail are absent from the toast because setUp filled them.
		assertTrue(toast.contains("- Nom du destinataire") && toast.contains("- Adresse de livraison") && toast.contains("- Code pays"));
		assertFalse(toast.contains("Ville") || toast.contains("mail"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void completeDetailsAreSavedWithResultOk() {
		start();
		enterRecipient("Anne", "Martin");
		// With the recipient, address, postcode and country set, and the city and mail from setUp,
		// no required field is missing.
		field("prefAdresse").setText("3 rue des Lilas");
		field("prefCodePostal").setText("29200");
		field("prefPays").setText("FR");

		TestSupport.clickView(activity.findViewById(R.id.buttonValider));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Anne", TestSupport.prefs().getString("prefPrenom", ""));
		assertEquals("Martin", TestSupport.prefs().getString("prefNom", ""));
		assertEquals("29200", TestSupport.prefs().getString("prefCodePostal", ""));
		// prefTransport was never chosen, yet it is expected to be saved as NORMAL.
		assertEquals("NORMAL", TestSupport.prefs().getString("prefTransport", ""));
	}

	@Test
	public void cancelSavesWithResultCanceled() {
		// EXPRESS is stored before the screen opens and must still be there after cancelling.
		TestSupport.prefs().edit().putString("prefPrenom", "Anne").putString("prefNom", "Martin").putString("prefTransport", "EXPRESS").commit();
		start();
		field("prefAdresse").setText("3 rue des Lilas");

		// Cancel still saves the address typed before it.
		TestSupport.clickView(activity.findViewById(R.id.buttonAnnuler));

		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("3 rue des Lilas", TestSupport.prefs().getString("prefAdresse", ""));
		assertEquals("Martin", TestSupport.prefs().getString("prefNom", ""));
		assertEquals("EXPRESS", TestSupport.prefs().getString("prefTransport", ""));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void englishLabelsAndNotice() {
		// With EN selected, the labels, the transport entry, the button and the notice title are
		// all expected in English. Here the notice is read without idling.
		MainActivity.selectedLanguage = "EN";
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		assertEquals("Price without delivery and packing", shadowOf(TestSupport.latestAlert()).getTitle().toString());
		assertEquals("Country code", field("prefPays").getTitle().toString());
		assertEquals("Shipping mode", activity.findPreference("categoryMode").getTitle().toString());
		assertEquals("STANDARD", ((ListPreference) activity.findPreference("prefTransport")).getEntry().toString());
		assertEquals("Confirm", ((Button) activity.findViewById(R.id.buttonValider)).getText().toString());
	}
}
