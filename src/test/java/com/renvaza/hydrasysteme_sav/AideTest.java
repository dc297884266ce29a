/*
 * Drives the assembly help tab of MainActivity under Robolectric, on the XML files copied by
 * TestSupport.startMain and the local StandInServer that TestSupport.reset starts before each
 * test. Each test opens the help tab through open, then walks from model to step to details by
 * clicking list positions. It then checks the rows, the picture and PDF buttons, or one of the two
 * video paths. The YouTube path depends on a registered package whose version decides between
 * starting PlayerViewDemoActivity and an update message; the Android-player path waits for a
 * background feed request and then a view intent.
 */
package com.renvaza.hydrasysteme_sav;

import static com.renvaza.hydrasysteme_sav.TestSupport.clickButton;
import static com.renvaza.hydrasysteme_sav.TestSupport.clickItem;
import static com.renvaza.hydrasysteme_sav.TestSupport.clickView;
import static com.renvaza.hydrasysteme_sav.TestSupport.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.renvaza.hydrasysteme_sav.utils.PlayerViewDemoActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

/** The assembly help tab, step pictures, PDFs and videos. */
@RunWith(RobolectricTestRunner.class)
public class AideTest {

	/**
	 * Both fields are set by open, so every test calls open before the helpers that read them.
	 */
	private MainActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// The language, the cart and Globals are static and outlive a test in the same JVM, so
		// they are cleared first; this also starts the server that picture, PDF and video requests
		// reach.
		TestSupport.reset();
	}

	/** Starts the app in that language, opens the help tab, then the model and step at those positions. */
	private void open(String language, int... positions) throws Exception {
		// The user is the text "null", the same value the launcher stores when nobody has logged
		// in.
		TestSupport.returningUser(language, "null");
		activity = TestSupport.startMain().get();
		list = (ListView) activity.findViewById(R.id.list_view_content);
		ActionBar bar = activity.getSupportActionBar();
		// Tab 1 is the help tab; idling lets the tab change fill the list before any click.
		bar.selectTab(bar.getTabAt(1));
		TestSupport.idle();
		// Each position applies to the list shown after the previous click, the first picking a
		// model and the second a step, so open("FR", 0, 2) lands on the details of IMMEO's third
		// step.
		for (int position : positions)
			clickItem(list, position);
	}

	private String row(int position, int viewId) {
		return TestSupport.rowText(list, position, viewId);
	}

	/**
	 * Must run after open, since it registers the package in the activity's shadow package
	 * manager, under the YouTube app's name with the given version name.
	 */
	private void installYouTube(String versionName) {
		PackageInfo youTube = new PackageInfo();
		youTube.packageName = "com.google.android.youtube";
		youTube.versionName = versionName;
		youTube.applicationInfo = new ApplicationInfo();
		youTube.applicationInfo.packageName = youTube.packageName;
		shadowOf(activity.getPackageManager()).installPackage(youTube);
	}

	/** Taps the step's details, which offers YouTube or the Android player. */
	private AlertDialog videoChoice() {
		// On a step's details the list holds a single row at position 0, and tapping it brings up
		// the choice dialog, read back as the latest alert.
		clickItem(list, 0);
		return latestAlert();
	}

	@Test
	public void listsModelsStepsAndDetails() throws Exception {
		open("FR");
		assertEquals("IMMEO", row(0, R.id.list_domaines_text));
		assertEquals("CLASSIC", row(1, R.id.list_domaines_text));

		clickItem(list, 0);
		// IMMEO has three steps, and the third is numbered "3C.", so step numbers are shown as
		// text from the file rather than counted.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("1.", row(0, R.id.list_etapes_num));
		assertEquals("Pose des supports", row(0, R.id.list_etapes_desc));
		assertEquals("3C.", row(2, R.id.list_etapes_num));

		clickItem(list, 0);
		TextView details = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_details_etape);
		assertTrue(details.getText().toString().startsWith("Fixez les deux supports"));
		// One StyleSpan covers the first five characters, so the details keep bold styling at
		// their start.
		StyleSpan[] bold = ((Spanned) details.getText()).getSpans(0, 5, StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals("Voir l'image de l'étape", ((Button) activity.findViewById(R.id.image)).getText().toString());

		// Each back tap goes up one level: details to steps, then steps to models.
		clickView(activity.findViewById(R.id.linear_layout_retour));
		assertEquals("Pose des supports", row(0, R.id.list_etapes_desc));
		clickView(activity.findViewById(R.id.linear_layout_retour));
		assertEquals("CLASSIC", row(1, R.id.list_domaines_text));
	}

	@Test
	public void englishStepsAndMissingDetails() throws Exception {
		// Position 1 is the CLASSIC model, shown here in English.
		open("EN", 1);
		assertEquals("Tightening the straps", row(1, R.id.list_etapes_desc));

		clickItem(list, 1);
		// That step has no details, so the row shows the fallback sentence; trim drops the
		// whitespace around it.
		assertEquals("No instruction for this step", row(0, R.id.text_details_etape).trim());
	}

	@Test
	public void stepPictureFollowsTheLanguage() throws Exception {
		open("EN", 0, 0);
		clickView(activity.findViewById(R.id.image));
		// The picture dialog comes up after background work, so the looper runs until a showing
		// dialog holds the WebView.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.image_view_dialog) != null);
		WebView picture = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.image_view_dialog);
		// In English the loaded address is the step's picture file with the _en suffix.
		assertEquals("http://www.shop-service.example/sav/images/aide/immeo_1_en.jpg", shadowOf(picture).getLastLoadedUrl());
	}

	@Test
	public void stepWithoutPictureShowsNoImageDialog() throws Exception {
		// The second IMMEO step has no picture, so an alert takes the place of the picture dialog.
		open("FR", 0, 1);
		clickView(activity.findViewById(R.id.image));
		TestSupport.idleUntil(() -> latestAlert() != null);
		assertEquals("Désolé. Aucune image disponible pour cet élément.", shadowOf(latestAlert()).getTitle().toString());
	}

	@Test
	public void sensorStepOpensItsPdf() throws Exception {
		// The third IMMEO step is a sensor step, whose button offers the PDF instead of a picture.
		open("FR", 0, 2);
		Button pdf = (Button) activity.findViewById(R.id.image);
		assertEquals("Voir le PDF", pdf.getText().toString());

		clickView(pdf);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// The view intent opens a document viewer address with the PDF's own address appended
		// after url=.
		assertEquals("http://docs.google.com/gview?embedded=true&url=http://www.shop-service.example/sav/pdf/capteurs_immeo.pdf",
				viewer.getDataString());
	}

	@Test
	public void sensorStepWithoutPdfShowsAToast() throws Exception {
		// The third CLASSIC step has no PDF, so only a toast appears and no activity is started.
		open("FR", 1, 2);
		clickView(activity.findViewById(R.id.image));

		assertEquals("Désolé, aucun PDF n'est disponible pour ce produit.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void youTubeChoiceOpensThePlayerOnTheVideo() throws Exception {
		open("FR", 0, 0);
		// Version 4.2.16 meets the version the update message names as required, so the positive
		// button starts the player.
		installYouTube("4.2.16");
		clickButton(videoChoice(), DialogInterface.BUTTON_POSITIVE);

		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerViewDemoActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("immeoStep01", player.getStringExtra("videoID"));

		// Building the player from that very intent shows it loads the embed page for the videoID
		// extra with JavaScript on.
		PlayerViewDemoActivity playerActivity = Robolectric.buildActivity(PlayerViewDemoActivity.class, player).setup().get();
		View content = ((ViewGroup) playerActivity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.youtube.com/embed/immeoStep01", shadowOf((WebView) content).getLastLoadedUrl());
		assertTrue(((WebView) content).getSettings().getJavaScriptEnabled());
	}

	@Test
	public void oldYouTubeAppAsksForAnUpdate() throws Exception {
		open("EN", 0, 0);
		// 4.2.9 is refused although the text "4.2.9" sorts after "4.2.16", so versions are
		// compared part by part: 9 against 16.
		installYouTube("4.2.9");
		clickButton(videoChoice(), DialogInterface.BUTTON_POSITIVE);

		assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("current version : 4.2.9, required : 4.2.16 or above"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void androidPlayerChoiceOpensTheFeedsRtspLink() throws Exception {
		open("FR", 0, 0);
		clickButton(videoChoice(), DialogInterface.BUTTON_NEGATIVE);
		// Negative picks the Android player, which fetches the video feed in the background before
		// starting a view intent, hence the wait.
		TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		// The rtsp address, ending in immeoStep01.3gp, comes from the feed the server sends for
		// that video.
		assertEquals("rtsp://localhost/immeoStep01.3gp", video.getDataString());
	}

	/** The Android player on a video whose feed can't be had or names no link: the wait ends and nothing opens. */
	private void assertAndroidPlayerOpensNothing() throws Exception {
		clickButton(videoChoice(), DialogInterface.BUTTON_NEGATIVE);
		// The latest dialog right after the click is the progress dialog; its closing marks the
		// end of the feed request.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.idleUntil(() -> !progress.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void androidPlayerWithoutFeedOrLinkOpensNothing() throws Exception {
		open("FR", 0, 0);
		// With the server stopped the feed request fails outright.
		StandInServer.stop();
		assertAndroidPlayerOpensNothing();

		// This server answers with an Atom entry that names the video but carries no link.
		try (AutoCloseable server = TestSupport.serve(ex -> StandInServer.send(ex, 200, "application/atom+xml",
				"<entry><id>immeoStep01</id></entry>".getBytes(StandardCharsets.UTF_8)))) {
			assertAndroidPlayerOpensNothing();
		}
	}

	@Test
	public void stepWithoutVideoSaysSo() throws Exception {
		// The second IMMEO step has no video, so the dialog title says so instead of offering
		// players.
		open("FR", 0, 1);
		assertEquals("Désolé. Aucune vidéo pour cette étape", shadowOf(videoChoice()).getTitle().toString());
	}
}
