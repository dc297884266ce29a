/*
 * Downloads the assembly-help XML and joins its lines without separators. The text is saved as
 * aide_montage.xml in the app's external-storage folder and then returned. On any failure the
 * exception is logged and null is returned.
 */
package com.renvaza.hydrasysteme_sav.utils;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class RetrieveXml2 extends AsyncTask<Void, Void, String> {

	public StringBuilder sb;
	/**
	 * The reader is kept as a field so the finally block can close it after a failure during
	 * reading.
	 */
	private BufferedReader br;

	@Override
	protected String doInBackground(Void... arg0) {
		try {

			sb = new StringBuilder();
			
			URL url = new URL("http://www.shop-service.example/sav/data/aide_montage.xml");
			
			br = new BufferedReader(new InputStreamReader(url.openStream()));

			String sCurrentLine;

			while ((sCurrentLine = br.readLine()) != null) {
				sb.append(sCurrentLine);
			}

			// Logs at most the first 1000 characters. Math.min keeps substring from throwing on
			// shorter text.
			Log.i("StringBuilder", sb.toString().substring(0,Math.min(1000,sb.length())));
			
			xmlParser(sb.toString());

			return sb.toString();

		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Despite its name, this only saves the text as UTF-8 to aide_montage.xml, replacing any
	 * earlier file.
	 */
	void xmlParser(String xml) {

		try {

			File dir = new File(Environment.getExternalStorageDirectory() + "/data_com.renvaza.hydrasav");

			if (!dir.exists())
				dir.mkdir();
			else {
				dir.delete();
				dir.mkdir();
			}

			File f = new File(Environment.getExternalStorageDirectory() + "/data_com.renvaza.hydrasav/aide_montage.xml");
			
			// The old file is deleted and an empty one created before writing, so the saved text
			// replaces any earlier aide_montage.xml completely.
			f.delete();
			
			f.createNewFile();
			
			try (FileOutputStream fos = new FileOutputStream(f)) {
				fos.write(xml.getBytes("utf-8"));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
