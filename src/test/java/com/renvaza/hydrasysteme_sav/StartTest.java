/*
 * Checks SplashScreenActivity, the launcher entry: it downloads the catalogue and assembly help
 * XML from the local server, then after a 3 s timer starts MainActivity with both file paths as
 * extras. Tests move the main looper's clock by hand and wait with TestSupport.idleUntil for the
 * background downloads. Servers set up through TestSupport.serve delay or replace answers, and
 * reflection reaches the two download tasks so a test can wait on them directly. Failure cases
 * cover a broken catalogue, files that can't be opened and a missing network.
 */
package com.renvaza.hydrasysteme_sav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.renvaza.hydrasysteme_sav.utils.RetrieveXml;
import com.renvaza.hydrasysteme_sav.utils.RetrieveXml2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/** The launcher downloads both XML files from the server, then opens the catalogue. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Resolves the launcher intent first, so the test fails if the app's launcher is not the
	 * splash screen.
	 */
	private ActivityController<SplashScreenActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
	}

	/** Runs the splash screen's 3 s timer, then waits for it to open MainActivity. */
	private Intent waitForMain(SplashScreenActivity splash) throws Exception {
		// Advancing 3 s fires the timer; MainActivity may start later while downloads still run,
		// hence the wait that follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void launcherDownloadsFilesAndOpensCatalogue() throws Exception {
		SplashScreenActivity splash = launch().get();

		Intent main = waitForMain(splash);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(new File(main.getStringExtra("cataloguePath")).exists());
		assertTrue(new File(main.getStringExtra("aidePath")).exists());
		// With no login the launcher stores the text "null" as the user.
		assertEquals("null", TestSupport.prefs().getString("user", ""));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view_content);
		// The served catalogue has two domains, both listed in French.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Couverture automatique", TestSupport.rowText(list, 0, R.id.list_domaines_text));
		assertEquals("Bâche", TestSupport.rowText(list, 1, R.id.list_domaines_text));
	}

	@Test
	public void slowDownloadsDoNotBlockTheScreenAndAreAwaited() throws Exception {
		// Each request sleeps 1.5 s before the normal answer, so the two downloads are still
		// running when the 3 s of looper time are over.
		try (AutoCloseable slow = TestSupport.serve(ex -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			StandInServer.handle(ex);
		})) {
			SplashScreenActivity splash = launch().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// Nothing has started after the timer, so the splash waits for the downloads instead
			// of leaving on the timer alone.
			assertNull(shadowOf(splash).peekNextStartedActivity());

			assertEquals(MainActivity.class.getName(), waitForMain(splash).getComponent().getClassName());
		}
	}

	@Test
	public void shortAssemblyHelpFileIsSavedAndOpened() throws Exception {
		String aide = "<aide><modele name=\"IMMEO\"><etape num=\"1\" desc=\"Pose\" desc_en=\"Fitting\"/></modele></aide>";
		try (AutoCloseable server = TestSupport.serve(ex -> {
			// Only the help file is replaced; every other path gets the usual answer.
			if (ex.getRequestURI().getPath().equals("/sav/data/aide_montage.xml"))
				StandInServer.send(ex, 200, "text/xml", aide.getBytes(StandardCharsets.UTF_8));
			else
				StandInServer.handle(ex);
		})) {
			Intent main = waitForMain(launch().get());
			// The saved file matches the short served text byte for byte.
			assertEquals(aide, new String(Files.readAllBytes(new File(main.getStringExtra("aidePath")).toPath()), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void catalogueWhoseFilesAreGoneClosesWithAToast() throws Exception {
		// The first start is set up in full; the second MainActivity on the same intent only goes
		// through create.
		Intent main = TestSupport.startMain().getIntent();
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main).create().get();

		// It finishes with the French error toast, French being the language reset sets.
		assertTrue(again.isFinishing());
		assertEquals("Problème lors de l'ouverture de l'application. Veuillez réessayer.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void brokenDownloadGivesErrorToastsAndFinishes() throws Exception {
		// Both download tasks are read from their private fields and get waits for each to end, so
		// no late download can overwrite the file changed below.
		SplashScreenActivity splash = launch().get();
		((RetrieveXml) ReflectionHelpers.getField(splash, "catalogueDownload")).get();
		((RetrieveXml2) ReflectionHelpers.getField(splash, "aideDownload")).get();
		File catalogue = new File(Environment.getExternalStorageDirectory(), "data_com.renvaza.hydrasav/catalogue.xml");
		// The catalogue is cut off mid-element, so it is no longer well-formed XML.
		Files.write(catalogue.toPath(), "<catalogue><domaine".getBytes());

		// Firing the timer on the broken catalogue ends the splash with an English error toast and
		// no MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		assertTrue(splash.isFinishing());
		assertEquals("An error occured during the launching of the app. Please try again.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void offlineShowsTwoToastsAndFinishes() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the splash finishes at once, shows two toasts, the latest in
		// English, and starts nothing.
		shadowOf(cm).setActiveNetworkInfo(null);

		SplashScreenActivity splash = launch().get();

		assertTrue(splash.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
