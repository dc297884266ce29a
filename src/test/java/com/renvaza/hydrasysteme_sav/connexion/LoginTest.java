/*
 * Drives ConnexionActivity and MainActivity under Robolectric to check how the app logs in and how
 * the menu reflects the login state. The login helper turns off the credentials dialog through the
 * prefAlertIdentifiant preference, fills both fields and clicks sign in. Tests that expect a
 * server answer then wait through TestSupport.idleUntil, either for the activity to finish or for
 * the form to show again, and only then read the latest toast and the shared preferences. Answers
 * come from StandInServer in three ways: its own handling, a handler installed for one turn by
 * TestSupport.serve, or no server at all after StandInServer.stop.
 */
package com.renvaza.hydrasysteme_sav.connexion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.renvaza.hydrasysteme_sav.MainActivity;
import com.renvaza.hydrasysteme_sav.R;
import com.renvaza.hydrasysteme_sav.TestSupport;
import com.renvaza.hydrasysteme_sav.panier.PanierActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/** The menu's login and cart items, and logging in through the login server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		// Tests below write preferences and MainActivity.selectedLanguage, and each one expects to
		// start again from what TestSupport.reset sets.
		TestSupport.reset();
	}

	private ConnexionActivity login(String id, String password) throws Exception {
		// Writing the preference before the activity is built keeps the credentials dialog from
		// opening. commit writes synchronously, so the activity sees the value when it is created.
		TestSupport.prefs().edit().putBoolean("prefAlertIdentifiant", false).commit();
		// setup() takes the activity through create, start and resume, so the form's views exist
		// before the fields are filled.
		ConnexionActivity activity = Robolectric.buildActivity(ConnexionActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.identifiant)).setText(id);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// The click only starts the attempt. Callers that expect a server answer wait for it
		// themselves.
		TestSupport.clickView(activity.findViewById(R.id.sign_in_button));
		return activity;
	}

	@Test
	public void menuFollowsTheLoginStateAndOpensLoginAndCart() throws Exception {
		// The string "null" is what a refused login stores as the user (see wrongPasswordFails).
		// Here the menu treats it as logged out.
		TestSupport.returningUser("FR", "null");
		MainActivity main = TestSupport.startMain().get();
		RoboMenu menu = new RoboMenu(main);
		// onPrepareOptionsMenu sets the visibility and icons from the preferences, so it has to
		// run again after the user preference changes.
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		MenuItem cart = menu.findItem(R.id.menu_button_3);
		MenuItem padlock = menu.findItem(R.id.menu_button_1);
		assertFalse(cart.isVisible());
		// getCreatedFromResId names the drawable the icon was built from; the red padlock marks
		// the logged-out state.
		assertEquals(R.drawable.login_icon_red_vers, shadowOf(padlock.getIcon()).getCreatedFromResId());

		shadowOf(main).clickMenuItem(R.id.menu_button_1);
		assertEquals(ConnexionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// A real user name, once the menu is prepared again, shows the cart and swaps in the
		// unlocked padlock.
		TestSupport.prefs().edit().putString("user", "client01").commit();
		main.onPrepareOptionsMenu(menu);
		assertTrue(cart.isVisible());
		assertEquals(R.drawable.login_icon_unlock, shadowOf(padlock.getIcon()).getCreatedFromResId());

		shadowOf(main).clickMenuItem(R.id.menu_button_3);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PanierActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void emptyFieldGivesAToastAndSendsNothing() throws Exception {
		// An empty password is rejected before any request is sent. mAuthTask, read through
		// reflection, stays null and the activity stays open.
		ConnexionActivity activity = login("client01", "");

		assertEquals("Veuillez vous assurer du remplissage des deux champs, puis réessayez.", ShadowToast.getTextOfLatestToast());
		assertNull(ReflectionHelpers.getField(activity, "mAuthTask"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void knownUserLogsIn() throws Exception {
		ConnexionActivity activity = login("client01", "secret01");
		TestSupport.idleUntil(activity::isFinishing);

		// The mail and transport values come from the login answer and the activity, not from this
		// test.
		assertEquals("Authentification réussie. Utilisateur : client01", ShadowToast.getTextOfLatestToast());
		assertEquals("client01", TestSupport.prefs().getString("user", ""));
		assertEquals("client01@pool-dealer.example", TestSupport.prefs().getString("prefMail", ""));
		assertEquals("NORMAL", TestSupport.prefs().getString("prefTransport", ""));
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		// EN picks the English failure toast. A refused login still finishes the activity and
		// stores the string "null" as the user.
		MainActivity.selectedLanguage = "EN";
		ConnexionActivity activity = login("client01", "secret02");
		TestSupport.idleUntil(activity::isFinishing);

		assertEquals("Log in failed.", ShadowToast.getTextOfLatestToast());
		assertEquals("null", TestSupport.prefs().getString("user", ""));
	}

	@Test
	public void unusableAnswerFailsAndShowsTheFormAgain() throws Exception {
		// Three answers that must be refused: one with no success field, one whose success value
		// is not a number, and one with success "1" but no mail field.
		for (String answer : new String[] { "{}", "{\"success\":\"oui\"}", "{\"success\":\"1\"}" }) {
			// Each answer gets its own handler from TestSupport.serve, closed at the end of its
			// turn.
			try (AutoCloseable server = TestSupport.serve(ex -> StandInServer.send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8)))) {
				ConnexionActivity activity = login("client01", "secret01");
				View form = activity.findViewById(R.id.login_form);
				// On these answers the activity does not finish, so the wait is for login_form to
				// be visible again.
				TestSupport.idleUntil(() -> form.getVisibility() == View.VISIBLE);

				assertEquals(answer, "Echec lors de l'authentification", ShadowToast.getTextOfLatestToast());
				assertFalse(activity.isFinishing());
				// The user stays "" here, unlike the "null" a refused login stores.
				assertEquals("", TestSupport.prefs().getString("user", ""));
			}
		}
	}

	@Test
	public void noAnswerGivesTheNetworkToast() throws Exception {
		// With the server stopped the app gets no answer at all. The finally block starts the
		// server again even if login throws; start does nothing if a server is already running.
		StandInServer.stop();
		try {
			ConnexionActivity activity = login("client01", "secret01");
			TestSupport.idleUntil(activity::isFinishing);
		} finally {
			StandInServer.start();
		}

		assertEquals("Problème de connexion au réseau. Vérifiez votre connexion puis réessayez.", ShadowToast.getTextOfLatestToast());
		assertEquals("", TestSupport.prefs().getString("user", ""));
	}

	@Test
	public void credentialsDialogShowsUntilItsBoxIsTicked() throws Exception {
		// With prefAlertIdentifiant unset, the credentials dialog opens. Pressing OK without
		// ticking leaves the preference unset, so the next activity shows the dialog again.
		Robolectric.buildActivity(ConnexionActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Récupération de vos identifiants", shadowOf(dialog).getTitle().toString());
		TestSupport.clickButton(dialog, DialogInterface.BUTTON_POSITIVE);

		Robolectric.buildActivity(ConnexionActivity.class).setup();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// textView1 is the box in the dialog. Ticking it and pressing OK stores
		// prefAlertIdentifiant as false.
		TestSupport.clickView(dialog.findViewById(R.id.textView1));
		TestSupport.clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(TestSupport.prefs().getBoolean("prefAlertIdentifiant", true));

		Robolectric.buildActivity(ConnexionActivity.class).setup();
		// The third activity opens no dialog, so getLatestDialog still returns the one from
		// before.
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
	}
}
