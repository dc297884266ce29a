package com.renvaza.hydrasysteme_sav.utils;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Lit la vidéo YouTube dont l'identifiant arrive dans l'extra "videoID", sur sa page d'intégration.
 */
public class PlayerViewDemoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView player = new WebView(this);
		player.getSettings().setJavaScriptEnabled(true);
		setContentView(player);

		player.loadUrl("http://www.youtube.com/embed/" + getIntent().getStringExtra("videoID"));
	}
}
