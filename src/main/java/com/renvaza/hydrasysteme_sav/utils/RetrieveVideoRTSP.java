/*
 * Opens a video through an rtsp link found in the video service's feed entry. The entry is fetched
 * using the id at the end of the given link. The first rtsp:…3gp URL is cut out of the response
 * text and opened with an ACTION_VIEW intent from the calling activity. As in the image task, the
 * orientation is locked while a cancellable progress dialog is shown, and the lock is released on
 * cancel or in onPostExecute.
 */
package com.renvaza.hydrasysteme_sav.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.renvaza.hydrasysteme_sav.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class RetrieveVideoRTSP extends AsyncTask<Object, Void, Void>{

	private ProgressDialog progressDialog;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (MainActivity.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			((Activity) MainActivity.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			((Activity) MainActivity.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		if (MainActivity.selectedLanguage.equals("FR"))
			progressDialog = ProgressDialog.show(MainActivity.context, "", "Connexion à YouTube...", true);
		else
			progressDialog = ProgressDialog.show(MainActivity.context, "", "Connection to YouTube...", true);

		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				((Activity) MainActivity.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				cancel(true);
			}
		});

	}

	@Override
	protected Void doInBackground(Object... params) {

		// params[0] must be the calling Activity and params[1] the video link, in that order.
		Activity callingActivity = (Activity) params[0];
		String link = (String) params[1];
		String[] videoParts = link.split("/");

		// The id is the text after the last slash, so "a/b/XYZ" gives "XYZ".
		String video_id = videoParts[videoParts.length - 1];
		Log.e("VIDEO ID",video_id);
		String gdata = "http://gdata.youtube.com/feeds/api/videos/";
		URL url = null;
		try {
			url = new URL(gdata +video_id);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		String content = null;
		try {
			// The whole response is read into one string with its line breaks removed.
			InputStream is = url.openConnection().getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String sCurrentLine;
			StringBuilder sb = new StringBuilder();
			while ((sCurrentLine = br.readLine()) != null) {
				sb.append(sCurrentLine);
			}
			br.close();
			content = sb.toString();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Log.e("Content"," "+content);

		// Without an answer or a link in it, there is no video to open
		if(content == null || !content.contains("rtsp:"))
			return null;
		Log.e("RTSP", "RTSP found");

		String splitPart1 = content.split("rtsp:")[1];
		String splitPart2 = splitPart1.split(".3gp")[0];
		String rtsp_link = "rtsp:" + splitPart2 + ".3gp";
		Log.e("RTSP Link", rtsp_link);

		// Hands the stream URL to whatever app handles ACTION_VIEW for an rtsp URI.
		callingActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(rtsp_link)));

		return null;
	}

	@Override
	protected void onPostExecute(Void res) {

		// Runs only if the task was not cancelled. It closes the progress dialog and releases the
		// orientation lock.
		progressDialog.dismiss();

		((Activity) MainActivity.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		super.onPostExecute(res);
	}
}
