/*
 * Shows a remote image for a piece path inside a WebView dialog. onPreExecute locks the screen to
 * its current orientation, shows a cancellable progress dialog and builds the image dialog.
 * doInBackground turns the path into an http URL, loads it into the WebView on the UI thread and
 * waits about three seconds. onPostExecute then shows either the image dialog or a "no image"
 * alert. Cancelling the progress dialog, pressing the image dialog's button, or pressing the
 * alert's OK resets the orientation to unspecified.
 */
package com.renvaza.hydrasysteme_sav.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.renvaza.hydrasysteme_sav.MainActivity;
import com.renvaza.hydrasysteme_sav.R;

import org.apache.http.HttpResponse;

public class RetrieveImages extends AsyncTask<Object, Void, Boolean> {

	protected HttpResponse response;

	protected boolean success = true;

	private ProgressDialog prog;

	private Dialog imageDialog;

	private String imagePiece;

	private String imagePath;

	@Override
	protected void onPreExecute() {

		// Locking to the current orientation keeps the activity from being recreated by a rotation
		// while dialogs built on MainActivity.context are open.
		if (MainActivity.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			((Activity) MainActivity.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			((Activity) MainActivity.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		if (MainActivity.selectedLanguage.equals("FR"))
			prog = ProgressDialog.show(MainActivity.context, "Chargement de l'image", "Veuillez patienter", true);
		else
			prog = ProgressDialog.show(MainActivity.context, "Loading.", "Please wait...", true);

		// Cancelling calls cancel(true), so onPostExecute does not run. That is why the listener
		// resets the orientation itself.
		prog.setCancelable(true);
		prog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				((Activity) MainActivity.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				cancel(true);
			}
		});

		// The dialog is built here on the UI thread, so doInBackground can later fetch its WebView
		// by id.
		imageDialog = new Dialog(MainActivity.context);
		imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageDialog.setContentView(R.layout.image_dialog);

	}

	@Override
	protected Boolean doInBackground(Object... params) {

		imagePiece = (String) params[0];

		if (imagePiece == null)
			return false;

		// Only the last path segment is checked, so a path such as "pieces/null" or an empty path
		// is treated as having no image and returns false.
		String[] tab = imagePiece.split("/");

		String lastElement = tab[tab.length - 1];

		Log.i("RetrieveImages", lastElement);

		if (imagePiece == null || lastElement.equals("null") || lastElement.equals(""))
			return false;
		else {
			imagePath = "www.shop-service.example/sav/" + imagePiece;

			imagePath = "http://" + imagePath.replace("//", "/");

			Log.i("Image Path", imagePath);

			response = null;

			// The reference is taken here and then used only inside the Runnable, which runs on
			// the UI thread.
			final WebView imageView = (WebView) imageDialog.findViewById(R.id.image_view_dialog);

			// The WebView must be used from the UI thread
			((Activity) MainActivity.context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.getSettings().setBuiltInZoomControls(true);

					imageView.loadUrl(imagePath);
				}
			});

			// Give the WebView three seconds to load before the dialog is shown
			long goal = System.currentTimeMillis() + 3000L;

			long time = System.currentTimeMillis();

			while (time < goal) {
				time = System.currentTimeMillis();
			}

			// True is returned whenever a URL was built. The WebView's load result is not
			// consulted.
			return true;
		}
	}

	@Override
	protected void onPostExecute(Boolean res) {

		prog.dismiss();

		// False covers a null path, an empty last segment or a last segment of "null".
		if (res == false) {

			afficherDialogAucuneImage();
		} else {

			// The close button releases the orientation lock before dismissing the image dialog.
			final Button b = (Button) imageDialog.findViewById(R.id.button_dialog);

			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					((Activity) MainActivity.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					imageDialog.dismiss();
				}
			});

			imageDialog.show();
		}

	}

	/**
	 * Shows a localized alert whose OK button closes it and releases the orientation lock.
	 */
	private void afficherDialogAucuneImage() {

		if (MainActivity.selectedLanguage.equals("FR"))
			new AlertDialog.Builder(MainActivity.context).setTitle("Désolé. Aucune image disponible pour cet élément.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((Activity) MainActivity.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}).show();
		else
			new AlertDialog.Builder(MainActivity.context).setTitle("Sorry. No image is available for this element.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((Activity) MainActivity.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}).show();
	}
}
