/*
 * Exercises MainActivity's catalogue tab, language choice, cart rules and inactivity limit under
 * Robolectric. Tests start the activity with TestSupport.startMain on the copied XML files, mostly
 * after returningUser fixes language and user so no first-launch dialog appears. Browsing goes
 * domain, piece, model by list position. Ordering opens a dialog whose one or two fields give a
 * quantity or dimensions, and the Panier singleton, emptied in setUp, holds the result. Language,
 * welcome flag and user live in the HS_prefs shared preferences, while the chosen language is also
 * the static MainActivity.selectedLanguage.
 */
package com.renvaza.hydrasysteme_sav;

import static com.renvaza.hydrasysteme_sav.TestSupport.clickButton;
import static com.renvaza.hydrasysteme_sav.TestSupport.clickItem;
import static com.renvaza.hydrasysteme_sav.TestSupport.clickView;
import static com.renvaza.hydrasysteme_sav.TestSupport.latestAlert;
import static com.renvaza.hydrasysteme_sav.TestSupport.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.renvaza.hydrasysteme_sav.globals.Panier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Language, catalogue browsing, pictures, ordering, inactivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so a test can pause and resume the very same activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Resets static language, Globals and cart, which would otherwise carry over from an
		// earlier test, and starts the server.
		TestSupport.reset();
	}

	private void start() throws Exception {
		controller = TestSupport.startMain();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.list_view_content);
	}

	/**
	 * Passing "null" as user gives a visitor who may browse but not order.
	 */
	private void startAs(String language, String user) throws Exception {
		TestSupport.returningUser(language, user);
		start();
	}

	private String row(int position, int viewId) {
		return rowText(list, position, viewId);
	}

	private String text(int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	/** Opens a domain, then a piece, by their position in the sorted lists. */
	private void open(int domain, int piece) {
		clickItem(list, domain);
		clickItem(list, piece);
	}

	/** Orders the model at that position through its dialog, filling the dialog's fields in order. */
	private Dialog order(int position, String... values) {
		clickItem(list, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] fields = { R.id.editText1, R.id.editText2 };
		for (int i = 0; i < values.length; i++)
			((EditText) dialog.findViewById(fields[i])).setText(values[i]);
		clickView(dialog.findViewById(R.id.bouton_valider_item));
		return dialog;
	}

	/** Orders with bad input: the dialog stays open and the cart stays empty. */
	private void assertRefused(int position, String... values) {
		Dialog dialog = order(position, values);
		assertTrue(dialog.isShowing());
		assertEquals(0, Panier.getInstance().nbItem());
		// Dismissing it lets the next order pick up a fresh dialog as the latest one.
		dialog.dismiss();
	}

	@Test
	public void firstLaunchAsksForTheLanguageOnce() throws Exception {
		// No preferences are set, so this is a first launch and the language choice shows.
		start();
		AlertDialog choice = latestAlert();
		assertEquals("Choix de la langue / Choose your language", shadowOf(choice).getTitle().toString());

		// Negative means English: the choice is saved, the welcome flag turned off, and the tabs
		// and domain list switch to English at once.
		clickButton(choice, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("EN", MainActivity.selectedLanguage);
		assertEquals("EN", TestSupport.prefs().getString("prefLanguage", ""));
		assertFalse(TestSupport.prefs().getBoolean("prefWelcomeDialog", true));
		assertEquals("CATALOG", activity.getSupportActionBar().getTabAt(0).getText().toString());
		assertEquals("Automatic cover", row(0, R.id.list_domaines_text));

		AlertDialog confirmation = latestAlert();
		assertEquals("English selected", shadowOf(confirmation).getTitle().toString());
		// Confirming the language leads on to the welcome dialog.
		clickButton(confirmation, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Welcome to\nHydra Systeme ASS", shadowOf(latestAlert()).getTitle().toString());

		AlertDialog welcome = latestAlert();
		// A second start finds the welcome flag off and shows no new dialog, so the latest alert
		// is still the same object.
		start();
		assertSame(welcome, latestAlert());
		assertEquals("EN", MainActivity.selectedLanguage);
	}

	@Test
	public void frenchChoiceSavesFrench() throws Exception {
		// Only the language is stored and the welcome flag is unset, so the choice dialog still
		// shows, and positive picks French over the stored English.
		TestSupport.prefs().edit().putString("prefLanguage", "EN").commit();
		start();
		clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);

		assertEquals("FR", MainActivity.selectedLanguage);
		assertEquals("FR", TestSupport.prefs().getString("prefLanguage", ""));
		assertEquals("CATALOGUE", activity.getSupportActionBar().getTabAt(0).getText().toString());
		assertEquals("Français selectionné", shadowOf(latestAlert()).getTitle().toString());
	}

	@Test
	public void flagTogglesTheLanguage() throws Exception {
		startAs("FR", "null");
		clickItem(list, 0);
		assertEquals("Axe", row(0, R.id.list_pieces_text));

		// The home item toggles between FR and EN, saves it, and relabels tabs and back text
		// without leaving the pieces list.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals("EN", MainActivity.selectedLanguage);
		assertEquals("EN", TestSupport.prefs().getString("prefLanguage", ""));
		assertEquals("CATALOG", activity.getSupportActionBar().getTabAt(0).getText().toString());
		assertEquals("INSTALLATION INSTRUCTIONS", activity.getSupportActionBar().getTabAt(1).getText().toString());
		assertEquals("< Back", text(R.id.text_retour));
		// The pieces are sorted again in the new language: Axe, Lame, Moteur becomes Motor, Shaft,
		// Slat.
		assertEquals("Motor", row(0, R.id.list_pieces_text));
		assertEquals("Shaft", row(1, R.id.list_pieces_text));
		assertEquals("Slat", row(2, R.id.list_pieces_text));

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals("FR", TestSupport.prefs().getString("prefLanguage", ""));
		assertEquals("AIDE AU MONTAGE", activity.getSupportActionBar().getTabAt(1).getText().toString());
		assertEquals("Axe", row(0, R.id.list_pieces_text));
	}

	@Test
	public void browsesDomainsPiecesAndModels() throws Exception {
		startAs("FR", "null");
		View back = activity.findViewById(R.id.linear_layout_retour);
		// The back link is hidden on the domain list and shown once a level below it is open.
		assertEquals(View.GONE, back.getVisibility());
		assertEquals("Couverture automatique", row(0, R.id.list_domaines_text));

		clickItem(list, 0);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Axe", row(0, R.id.list_pieces_text));
		assertEquals("Lame", row(1, R.id.list_pieces_text));
		assertEquals("Moteur", row(2, R.id.list_pieces_text));
		assertEquals(View.VISIBLE, back.getVisibility());

		clickItem(list, 1);
		assertEquals("Lame PVC blanche", row(0, R.id.list_modeles_text));
		assertEquals("PV-CO-0007", row(0, R.id.list_modeles_code));
		// Prices use a decimal comma and a unit: per m² for slats, per m for the shaft, and none
		// for the motor.
		assertEquals("45,00 / m²", row(0, R.id.list_modeles_prix));
		assertEquals("Lame PVC bleue", row(1, R.id.list_modeles_text));

		clickView(back);
		clickItem(list, 0);
		assertEquals("3,40 / m", row(0, R.id.list_modeles_prix));
		clickView(back);
		clickItem(list, 2);
		assertEquals("Fin de course", row(0, R.id.list_modeles_text));
		assertEquals("12,50", row(0, R.id.list_modeles_prix));

		// System back from a model list returns to the pieces; selecting the catalogue tab again
		// returns to the domains and hides the back link.
		activity.onBackPressed();
		assertEquals("Moteur", row(2, R.id.list_pieces_text));
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(0));
		assertEquals("Couverture automatique", row(0, R.id.list_domaines_text));
		assertEquals(View.GONE, back.getVisibility());
	}

	@Test
	public void backAtTheTopAsksToQuitAndEmptiesTheCart() throws Exception {
		startAs("FR", "client01");
		// The item goes straight into the cart so the quit dialog's effect on it can be seen.
		Panier.getInstance().addItem("Fin de course", "Limit switch", "MO-CO-0002", 1, 12.5f, 12.5f);

		activity.onBackPressed();
		AlertDialog quit = latestAlert();
		assertEquals("Êtes-vous sûr de vouloir quitter l'application ?", shadowOf(quit).getMessage().toString());
		// Negative keeps the app and the cart; positive finishes the activity and empties the
		// cart.
		clickButton(quit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		assertEquals(1, Panier.getInstance().nbItem());

		activity.onBackPressed();
		clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(0, Panier.getInstance().nbItem());
	}

	@Test
	public void imageButtonShowsThePiecePicture() throws Exception {
		startAs("FR", "null");
		open(0, 2);
		clickView(activity.findViewById(R.id.image));
		// The picture dialog is filled after background work, so the looper runs until it shows
		// the WebView.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.image_view_dialog) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		WebView picture = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.image_view_dialog);
		assertEquals("http://www.shop-service.example/sav/images/catalogue/moteur.jpg", shadowOf(picture).getLastLoadedUrl());
	}

	@Test
	public void pieceWithoutPictureShowsNoImageDialog() throws Exception {
		startAs("FR", "null");
		open(0, 1);
		clickView(activity.findViewById(R.id.image));
		TestSupport.idleUntil(() -> latestAlert() != null);
		assertEquals("Désolé. Aucune image disponible pour cet élément.", shadowOf(latestAlert()).getTitle().toString());
	}

	@Test
	public void orderingNeedsALoggedInUser() throws Exception {
		startAs("FR", "null");
		open(0, 2);
		// With the user "null" a model tap brings an alert instead of the order dialog, and the
		// cart stays empty.
		clickItem(list, 0);
		assertEquals("Vous n'êtes pas authentifié !", shadowOf(latestAlert()).getTitle().toString());
		assertEquals(0, Panier.getInstance().nbItem());
	}

	@Test
	public void unitOrderAddsQuantityTimesPriceAndReplacesAnEarlierLine() throws Exception {
		startAs("FR", "client01");
		open(0, 2);
		Panier cart = Panier.getInstance();

		// Empty, zero and non-numeric quantities are all refused.
		for (String bad : new String[] { "", "0", "abc" })
			assertRefused(0, bad);

		order(0, "3");
		assertEquals(1, cart.nbItem());
		assertEquals("MO-CO-0002", cart.getCode(0));
		assertEquals(3, cart.getQuantite(0));
		assertEquals(12.5f, cart.getPrix(0), 0);
		// The line total is quantity times unit price: 3 × 12.5 = 37.5.
		assertEquals(37.5f, cart.getTotal(0), 0);

		// Ordering the same code again warns first; positive reopens the order dialog and the new
		// line replaces the old, giving 2 × 12.5 = 25 with still one line.
		clickItem(list, 0);
		AlertDialog warning = latestAlert();
		assertEquals("Attention ! Cet article est déjà dans votre panier.", shadowOf(warning).getTitle().toString());
		clickButton(warning, DialogInterface.BUTTON_POSITIVE);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText("2");
		clickView(dialog.findViewById(R.id.bouton_valider_item));
		assertEquals(1, cart.nbItem());
		assertEquals(2, cart.getQuantite(0));
		assertEquals(25f, cart.getTotal(0), 0);
	}

	@Test
	public void squareMetreOrderBillsUpToTheNextWholeSquareMetre() throws Exception {
		startAs("EN", "client01");
		open(0, 2);
		Panier cart = Panier.getInstance();

		// "2,5" is refused, so a dimension must use a decimal point; empty and zero widths are
		// refused as well.
		for (String[] bad : new String[][] { { "", "3" }, { "0", "3" }, { "2,5", "3" } })
			assertRefused(1, bad);

		// 2.5 × 3.1 = 7.75 m², billed as 8, and 8 × 45 = 360.
		order(1, "2.5", "3.1");
		assertEquals("PV-CO-0007", cart.getCode(0));
		assertEquals(8, cart.getQuantite(0));
		assertEquals(360f, cart.getTotal(0), 0);

		cart.viderPanier();
		// An exact 2 × 3 = 6 stays 6, so rounding goes up only on a fraction.
		order(1, "2", "3");
		assertEquals(6, cart.getQuantite(0));
	}

	@Test
	public void linearOrderBillsUpToTheNextWholeMetre() throws Exception {
		startAs("FR", "client01");
		open(0, 0);
		Panier cart = Panier.getInstance();

		// A negative length is refused along with empty and non-numeric input.
		for (String bad : new String[] { "", "-1", "x" })
			assertRefused(0, bad);

		// 4.2 m is billed as 5, and 5 × 3.40 = 17.
		order(0, "4.2");
		assertEquals("MP-CO-0011", cart.getCode(0));
		assertEquals(5, cart.getQuantite(0));
		assertEquals(17f, cart.getTotal(0), 0);

		cart.viderPanier();
		// A whole 4 m stays 4.
		order(0, "4");
		assertEquals(4, cart.getQuantite(0));
	}

	@Test
	public void resumingAfterEightHoursClosesTheApp() throws Exception {
		startAs("FR", "client01");
		Panier.getInstance().addItem("Fin de course", "Limit switch", "MO-CO-0002", 1, 12.5f, 12.5f);

		controller.pause();
		// timePaused is backdated 7 hours, at 3600000 ms each, which is under the limit, so
		// resuming shows nothing.
		ReflectionHelpers.setField(activity, "timePaused", System.currentTimeMillis() - 7 * 3600000L);
		controller.resume();
		assertNull(latestAlert());

		controller.pause();
		// 9 hours lies past the limit, which these two cases place between 7 and 9 hours, so
		// resuming shows the closing alert; confirming it finishes and empties the cart.
		ReflectionHelpers.setField(activity, "timePaused", System.currentTimeMillis() - 9 * 3600000L);
		controller.resume();
		AlertDialog timeout = latestAlert();
		assertEquals("Hydra Système SAV", shadowOf(timeout).getTitle().toString());
		clickButton(timeout, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(0, Panier.getInstance().nbItem());
	}
}
