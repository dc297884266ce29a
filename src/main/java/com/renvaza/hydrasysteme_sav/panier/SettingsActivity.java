/*
 * Lets the user enter and edit delivery details for an order, and keeps them in the "HS_prefs"
 * shared preferences file. onCreate builds the preference screen from XML and fills each field
 * from that file. It then wires two buttons and, when the language is "EN", swaps in English
 * labels. Validate checks the required fields and either lists the empty ones in a toast or saves
 * and returns RESULT_OK. Cancel saves too, then returns RESULT_CANCELED. A price notice dialog
 * opens every time the screen is created.
 */
package com.renvaza.hydrasysteme_sav.panier;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renvaza.hydrasysteme_sav.MainActivity;
import com.renvaza.hydrasysteme_sav.R;
import com.renvaza.hydrasysteme_sav.utils.RecipientDialogPreference;

/**
 * Preference screen that keeps a reference to each field, so the button handlers and
 * sauvegarderParametres can read the values the user has edited.
 */
public class SettingsActivity extends PreferenceActivity{
	private ListPreference prefTransport;
	private RecipientDialogPreference prefDestinataire;
	private EditTextPreference prefAdresse;
	private EditTextPreference prefCodePostal;
	private EditTextPreference prefVille;
	private EditTextPreference prefPays;
	private EditTextPreference prefMail;
	private EditTextPreference prefRefClient;
	private EditTextPreference prefNumCouv;
	private EditTextPreference prefNumTel;
	
	//--------------------------------------------------------------------------------
	// Affichage

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom layout is set before the preferences are added because the two buttons found
		// later by findViewById come from this layout.
		setContentView(R.layout.activity_settings);
		
		addPreferencesFromResource(R.xml.preferences);
		// Same file and keys that sauvegarderParametres writes to, so what was saved last time
		// shows up again here.
		SharedPreferences pref = getApplicationContext().getSharedPreferences("HS_prefs", MODE_PRIVATE);
		
		prefTransport = (ListPreference)findPreference("prefTransport");
		// A stored "NORMAL", or no stored value (the default is "NORMAL"), selects the first
		// entry. Any other stored string selects the second, so only two transport choices are
		// covered.
		if ((pref.getString("prefTransport", "NORMAL")).equals("NORMAL")) {
			prefTransport.setValueIndex(0);
		} else {
			prefTransport.setValueIndex(1);
		}
		
		prefDestinataire = (RecipientDialogPreference)findPreference("prefDestinataire");
		// The recipient preference takes first and last name from two separate keys, each empty
		// when nothing was saved yet.
		prefDestinataire.init(pref.getString("prefPrenom", ""),pref.getString("prefNom", ""));
		
		// Each text field below follows the same pattern: find it by key, then load the value
		// saved under the same key, or "" if there is none.
		prefAdresse = (EditTextPreference)findPreference("prefAdresse");
		String adr = pref.getString("prefAdresse", "");
		prefAdresse.setText(adr);
		
		prefCodePostal = (EditTextPreference)findPreference("prefCodePostal");
		String codePostal = pref.getString("prefCodePostal", "");
		prefCodePostal.setText(codePostal);
		
		prefVille = (EditTextPreference)findPreference("prefVille");
		String ville = pref.getString("prefVille", "");
		prefVille.setText(ville);
		
		prefPays = (EditTextPreference)findPreference("prefPays");
		String pays = pref.getString("prefPays", "");
		prefPays.setText(pays);
		
		prefMail = (EditTextPreference)findPreference("prefMail");
		String mail = pref.getString("prefMail", "");
		prefMail.setText(mail);
		
		prefRefClient = (EditTextPreference)findPreference("prefRefClient");
		String refClient = pref.getString("prefRefClient", "");
		prefRefClient.setText(refClient);
		
		prefNumCouv = (EditTextPreference)findPreference("prefNumCouv");
		String numCouv = pref.getString("prefNumCouv", "");
		prefNumCouv.setText(numCouv);
		
		prefNumTel = (EditTextPreference)findPreference("prefNumTel");
		String numTel = pref.getString("prefNumTel", "");
		prefNumTel.setText(numTel);
		
		Button buttonVal = (Button)findViewById(R.id.buttonValider);
		buttonVal.setOnClickListener(new View.OnClickListener() {
			
			// The values are read from the preference objects, not from the file, so edits not yet
			// saved are checked too.
			public void onClick(View arg0) {
				String mode = prefTransport.getValue();
				String nom = prefDestinataire.getLastNameValue();
				String prenom = prefDestinataire.getFirstNameValue();
				String adr = prefAdresse.getText();
				String cp = prefCodePostal.getText();
				String ville = prefVille.getText();
				String pays = prefPays.getText();
				String mail = prefMail.getText();
				prefRefClient.getText();
				prefNumCouv.getText();
				
				// Transport, both names, address, postal code, city, country and mail are
				// required; client reference, cover number and phone may stay empty.
				if (mode.equals("") || nom.equals("") || prenom.equals("") || adr.equals("") || cp.equals("") || ville.equals("") 
						|| pays.equals("") || mail.equals("")){
					// Only "FR" gets French messages; any other language value gets the English
					// list. Example: with city and mail empty, the toast shows the header followed
					// by two lines, "- City" and "- Mail address for confirmation".
					if (MainActivity.selectedLanguage.equals("FR")){
					String missingFields = "";
					if (mode.equals("")) missingFields += "\n   - Mode de transport";
					if (nom.equals("")) missingFields += "\n   - Nom du destinataire";
					if (prenom.equals("")) missingFields += "\n   - Prénom du destinataire";
					if (adr.equals("")) missingFields += "\n   - Adresse de livraison";
					if (cp.equals("")) missingFields += "\n   - Code postal";
					if (ville.equals("")) missingFields += "\n   - Ville";
					if (pays.equals("")) missingFields += "\n   - Code pays";
					if (mail.equals("")) missingFields += "\n  - Adresse mail de confirmation";
					
					Toast.makeText(SettingsActivity.this, "Les champs suivants n'ont pas été remplis : " + missingFields, Toast.LENGTH_LONG).show();
					}else{
						String missingFields = "";
						if (mode.equals("")) missingFields += "\n   - Mode of transport";
						if (nom.equals("")) missingFields += "\n   - Recipient last name";
						if (prenom.equals("")) missingFields += "\n   - Recipient first name";
						if (adr.equals("")) missingFields += "\n   - Shipping address";
						if (cp.equals("")) missingFields += "\n   - Postal code";
						if (ville.equals("")) missingFields += "\n   - City";
						if (pays.equals("")) missingFields += "\n   - Country code";
						if (mail.equals("")) missingFields += "\n  - Mail address for confirmation";
						
						Toast.makeText(SettingsActivity.this, "The following fields are missing : " + missingFields, Toast.LENGTH_LONG).show();
					}
				} else {
					// Values are saved before finish(), so the calling activity finds them in
					// "HS_prefs" when it receives RESULT_OK with an empty intent.
					sauvegarderParametres();
					Intent returnIntent = new Intent();
					setResult(RESULT_OK,returnIntent);
					finish();
				}
			}
		});
		
		Button buttonAnn = (Button)findViewById(R.id.buttonAnnuler);
		buttonAnn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				// Cancel also writes the current field values, so partial edits are kept. Only the
				// result code tells the caller the user did not validate.
				sauvegarderParametres();
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED,returnIntent);
				finish();
			}
		});
		
		// The XML labels are replaced only for "EN". For any other language, both the labels and
		// the price notice stay French.
		if (MainActivity.selectedLanguage.equals("EN")) {
			prefTransport.setTitle(R.string.pref_mode_transport_en);
			prefTransport.setSummary(R.string.pref_mode_transport_summ_en);
			prefTransport.setEntries(R.array.pref_mode_transport_entries_en);
			// The entry values stay the same array as the shown entries change language, so the
			// stored transport value does not depend on the display language.
			prefTransport.setEntryValues(R.array.pref_mode_transport_entries);
			prefDestinataire.setTitle(R.string.pref_destinataire_en);
			prefDestinataire.setSummary(R.string.pref_destinataire_summ_en);
			prefAdresse.setTitle(R.string.pref_adresse_livraison_en);
			prefAdresse.setSummary(R.string.pref_adresse_livraison_summ_en);
			prefCodePostal.setTitle(R.string.pref_code_postal_en);
			prefCodePostal.setSummary(R.string.pref_code_postal_summ_en);
			prefVille.setTitle(R.string.pref_ville_en);
			prefVille.setSummary(R.string.pref_ville_summ_en);
			prefPays.setTitle(R.string.pref_pays_en);
			prefPays.setSummary(R.string.pref_pays_summ_en);
			prefMail.setTitle(R.string.pref_adresse_mail_en);
			prefMail.setSummary(R.string.pref_adresse_mail_summ_en);
			prefRefClient.setTitle(R.string.pref_ref_client_en);
			prefRefClient.setSummary(R.string.pref_ref_client_summ_en);
			prefNumCouv.setTitle(R.string.pref_num_couv_en);
			prefNumCouv.setSummary(R.string.pref_num_couv_summ_en);
			prefNumTel.setTitle(R.string.pref_num_tel_en);
			prefNumTel.setSummary(R.string.pref_num_tel_summ_en);
			
			// The category titles are looked up by key, because the category groups have no fields
			// of their own.
			findPreference("categoryMode").setTitle(R.string.prefCategoryMode_en);
			findPreference("categoryAdresse").setTitle(R.string.prefCategoryAdresse_en);
			findPreference("categoryAutres").setTitle(R.string.prefCategoryAutres_en);
			
			buttonVal.setText(R.string.activity_settings_valider_settings_en);
			buttonAnn.setText(R.string.activity_settings_annuler_settings_en);

			//Affichage du message d'information concernant les prix
			afficherDialogNotifPrixEN();
		
		} else {
			//Affichage du message d'information concernant les prix
			afficherDialogNotifPrix();
		}
		
	}
	
	//Methode de sauvegarde des parametres de commande
	private void sauvegarderParametres() {
		// The recipient's last and first names are stored under two keys, prefNom and prefPrenom,
		// which are the keys onCreate passes to init.
		String mode = prefTransport.getValue();
		String nom = prefDestinataire.getLastNameValue();
		String prenom = prefDestinataire.getFirstNameValue();
		String adr = prefAdresse.getText();
		String cp = prefCodePostal.getText();
		String ville = prefVille.getText();
		String pays = prefPays.getText();
		String mail = prefMail.getText();
		String refClient = prefRefClient.getText();
		String numCouv = prefNumCouv.getText();
		String numTel = prefNumTel.getText();
		
		// All eleven keys go through one editor, and commit writes them synchronously before the
		// activity finishes.
		SharedPreferences pref = getApplicationContext().getSharedPreferences("HS_prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("prefTransport", mode);
		editor.putString("prefNom", nom);
		editor.putString("prefPrenom", prenom);
		editor.putString("prefAdresse", adr);
		editor.putString("prefCodePostal", cp);
		editor.putString("prefVille", ville);
		editor.putString("prefPays", pays);
		editor.putString("prefMail", mail);
		editor.putString("prefRefClient", refClient);
		editor.putString("prefNumCouv", numCouv);
		editor.putString("prefNumTel", numTel);
		editor.commit();
	}
	
	//Methode d'affichage d'un message d'information sur les prix
	private void afficherDialogNotifPrix() {
		// The dialog is not cancelable, so the back key does not close it; only the OK button
		// does.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Prix hors transport et emballage");
		builder.setMessage("Nous vous informons qu'il sera ajouté au montant de votre panier un coût relatif au transport et à l'emballage.")
			   .setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					}
			   });
		builder.show();
	}
	
	/**
	 * English version of the price notice, shown instead of the French one when the language is
	 * "EN".
	 */
	private void afficherDialogNotifPrixEN() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Price without delivery and packing");
		builder.setMessage("We notice you that a charge, concerning the transport and packing, will be added to the order account.")
			   .setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			   });
		builder.show();
	}
	
}
