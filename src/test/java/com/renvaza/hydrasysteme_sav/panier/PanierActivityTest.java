/*
 * Tests PanierActivity over the Panier singleton. fillCart loads two lines, 3 × 12.5 and 8 × 45,
 * before the activity is built. The list tests check the rows, the total and the delete
 * confirmation. validateOrder goes through SettingsActivity by answering its request with
 * RESULT_OK, after which the activity posts the order to StandInServer; the success test reads
 * that order back from StandInServer.ORDERS. assertOrderKept runs once with no server and once
 * with a server that answers 500, and both times expects the cart and the shipping preferences to
 * be left as they were.
 */
package com.renvaza.hydrasysteme_sav.panier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import com.renvaza.hydrasysteme_sav.R;
import com.renvaza.hydrasysteme_sav.TestSupport;
import com.renvaza.hydrasysteme_sav.globals.Panier;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

/** The cart's lines, deleting one, validating, and sending the order. */
@RunWith(RobolectricTestRunner.class)
public class PanierActivityTest {

	/**
	 * The controller is kept so that tests can pause and resume the same activity instance.
	 */
	private ActivityController<PanierActivity> controller;
	private PanierActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Every test runs as client01 with French text, which the toast and title assertions
		// expect.
		TestSupport.returningUser("FR", "client01");
	}

	private void start() {
		controller = Robolectric.buildActivity(PanierActivity.class).setup();
		activity = controller.get();
	}

	private void fillCart() {
		// The arguments are the French name, English name, code, quantity, unit price and line
		// total; 37.5 + 360 gives the 397.50 total checked below.
		Panier.getInstance().addItem("Fin de course", "Limit switch", "MO-CO-0002", 3, 12.5f, 37.5f);
		Panier.getInstance().addItem("Lame PVC blanche", "White PVC slat", "PV-CO-0007", 8, 45f, 360f);
	}

	@Test
	public void listsTheLinesAndDeletesOneOnConfirmation() {
		fillCart();
		start();
		ListView list = (ListView) activity.findViewById(R.id.list_panier);
		assertEquals(2, list.getAdapter().getCount());
		// The price column shows quantity × unit price. The regex on the total accepts either a
		// dot or a comma as the decimal separator.
		assertEquals("3 x 12.5 €", TestSupport.rowText(list, 0, R.id.list_panier_prix));
		assertEquals("360.0 €", TestSupport.rowText(list, 1, R.id.list_panier_total));
		assertTrue(((TextView) activity.findViewById(R.id.total_panier)).getText().toString().matches("Total : 397[.,]50 €"));

		TestSupport.clickItem(list, 0);
		AlertDialog confirm = TestSupport.latestAlert();
		assertEquals("Supprimer cet article du panier ?", shadowOf(confirm).getTitle().toString());
		// The negative button keeps both lines.
		TestSupport.clickButton(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, Panier.getInstance().nbItem());

		TestSupport.clickItem(list, 0);
		TestSupport.clickButton(TestSupport.latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, Panier.getInstance().nbItem());
		assertEquals("PV-CO-0007", Panier.getInstance().getCode(0));
		assertTrue(activity.isFinishing());
		assertEquals(PanierActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void validatingAnEmptyCartShowsADialog() {
		start();
		TestSupport.clickView(activity.findViewById(R.id.bouton_valider_panier));

		// For an empty cart a dialog opens and no activity starts, so SettingsActivity is never
		// reached.
		assertEquals("Envoi impossible", shadowOf(TestSupport.latestAlert()).getTitle().toString());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backButtonCloses() {
		start();
		TestSupport.clickView(activity.findViewById(R.id.bouton_retour_panier));
		assertTrue(activity.isFinishing());
	}

	/** Fills the cart and the shipping details, then validates them as SettingsActivity does. */
	private void validateOrder() {
		fillCart();
		// The details are written directly so SettingsActivity does not have to run. EXPRESS is
		// expected to reach the order as transport=1.
		TestSupport.prefs().edit().putString("prefMail", "client01@pool-dealer.example").putString("prefNom", "Martin")
				.putString("prefPrenom", "Anne").putString("prefAdresse", "3 rue des Lilas").putString("prefCodePostal", "29200")
				.putString("prefVille", "Brest").putString("prefPays", "FR").putString("prefTransport", "EXPRESS").commit();
		start();

		TestSupport.clickView(activity.findViewById(R.id.bouton_valider_panier));
		// Validating a non-empty cart starts SettingsActivity for a result.
		IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());

		// Delivering the result between pause and resume matches the device order of calls:
		// onActivityResult runs while the activity is paused, and onResume follows.
		controller.pause();
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
		controller.resume();
	}

	@Test
	public void validatedShippingDetailsSendTheOrderOnce() throws Exception {
		// Deleting the log first means its line count equals the orders sent by this test alone.
		Files.deleteIfExists(StandInServer.ORDERS.toPath());
		validateOrder();
		// A second pause and resume must not send the order again, since the log has to hold
		// exactly one line.
		controller.pause().resume();
		TestSupport.idleUntil(activity::isFinishing);
		// SERIAL_EXECUTOR runs one task at a time, in order. An empty task queued now therefore
		// completes only after any sending work queued ahead of it, and then the log can be read.
		FutureTask<Void> sendingDone = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(sendingDone);
		sendingDone.get();

		List<String> orders = Files.readAllLines(StandInServer.ORDERS.toPath());
		assertEquals(1, orders.size());
		String order = orders.get(0);
		// nbLines is 2, amount is 37.5 + 360, and productsNumber is 3 + 8 = 11 pieces.
		for (String field : new String[] { "user=client01", "amount=397.5", "lastName=Martin", "firstName=Anne", "city=Brest",
				"nbLines=2", "transport=1", "code1=MO-CO-0002", "nb1=3", "code2=PV-CO-0007", "price2=45.0", "productsNumber=11", "lang=FR" })
			assertTrue(order + " lacks " + field, order.contains(field));
		assertEquals("Votre commande a bien été envoyée", ShadowToast.getTextOfLatestToast());
		// On success the cart is emptied. With "x" as the default, a result of "" shows that
		// prefNom and prefAdresse were stored as empty rather than removed.
		assertEquals(0, Panier.getInstance().nbItem());
		assertEquals("", TestSupport.prefs().getString("prefNom", "x"));
		assertEquals("", TestSupport.prefs().getString("prefAdresse", "x"));
	}

	/** Sends the order to a server that does not take it: the cart and the details stay, and a toast says so. */
	private void assertOrderKept() throws Exception {
		validateOrder();
		// The progress dialog stays up while sending. Its closing marks the end of the attempt,
		// because the activity does not finish on failure.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.idleUntil(() -> !progress.isShowing());

		assertEquals("L'envoi de votre commande a échoué. Veuillez réessayer.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(2, Panier.getInstance().nbItem());
		assertEquals("Martin", TestSupport.prefs().getString("prefNom", ""));
	}

	@Test
	public void orderNotTakenKeepsTheCartAndDetails() throws Exception {
		StandInServer.stop();
		assertOrderKept();

		// The second run adds the two lines again. Without emptying the cart it would hold four
		// lines and the count check would fail.
		Panier.getInstance().viderPanier();
		// A 500 answer must count as a failure, just as no answer does.
		try (AutoCloseable server = TestSupport.serve(ex -> StandInServer.send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8)))) {
			assertOrderKept();
		}
	}
}
