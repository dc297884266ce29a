package com.renvaza.hydrasysteme_sav;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.renvaza.hydrasysteme_sav.globals.Globals;
import com.renvaza.hydrasysteme_sav.globals.Panier;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/** Shared steps of the tests: static state, the stand-in server, starting MainActivity. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Clears the app's static state, which outlives a test, and starts the stand-in server. */
	public static void reset() throws IOException {
		MainActivity.selectedLanguage = "FR";
		ReflectionHelpers.setStaticField(Globals.class, "instance", null);
		Panier.getInstance().viderPanier();
		StandInServer.start();
	}

	/** Answers the app on port 80 with this handler instead of the stand-in server, until closed. */
	public static AutoCloseable serve(HttpHandler handler) throws IOException {
		StandInServer.stop();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", handler);
		server.start();
		return () -> {
			server.stop(0);
			StandInServer.start();
		};
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("HS_prefs", 0);
	}

	/** Marks the welcome dialog as seen and sets the language and user. */
	public static void returningUser(String language, String user) {
		prefs().edit().putBoolean("prefWelcomeDialog", false).putString("prefLanguage", language).putString("user", user).commit();
	}

	/** Starts MainActivity as SplashScreenActivity does, on copies of the stand-in's XML files. */
	public static ActivityController<MainActivity> startMain() throws IOException {
		File dir = Files.createTempDirectory("xml").toFile();
		File catalogue = new File(dir, "catalogue.xml");
		File aide = new File(dir, "aide_montage.xml");
		Files.copy(new File("stubs/data/catalogue.xml").toPath(), catalogue.toPath());
		Files.copy(new File("stubs/data/aide_montage.xml").toPath(), aide.toPath());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("cataloguePath", catalogue.getPath()).putExtra("aidePath", aide.getPath());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, its clock going on, until the condition holds, while background tasks work (10 s at most). */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		idle();
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	public static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	public static void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	public static void clickView(View view) {
		view.performClick();
		idle();
	}

	public static void clickItem(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		idle();
	}

	/** The text of a list row's view, as the adapter binds it. */
	public static String rowText(ListView list, int position, int viewId) {
		View row = list.getAdapter().getView(position, null, list);
		return ((android.widget.TextView) row.findViewById(viewId)).getText().toString();
	}
}
