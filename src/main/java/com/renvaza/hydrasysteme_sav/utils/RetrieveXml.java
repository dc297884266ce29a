/*
 * Downloads the catalogue XML and joins its lines without separators. The text is saved as
 * catalogue.xml in the app's external-storage folder and then returned. On any failure the
 * exception is logged and null is returned, and the reader is closed in every case.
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

public class RetrieveXml extends AsyncTask<Void, Void, String> {
	
	public StringBuilder sb;

	@Override
	protected String doInBackground(Void... arg0) {
		BufferedReader br = null;
		try {
			URL url;

			url = new URL("http://sav.shop-service.example/catalogue-xml.php");
			
			br = new BufferedReader(new InputStreamReader(url.openStream()));

			sb = new StringBuilder();

			String sCurrentLine;

			while ((sCurrentLine = br.readLine()) != null) {
				sb.append(sCurrentLine);
			}

			// Logs at most the first 70 characters. Math.min keeps substring from throwing on
			// shorter text.
			Log.e("XML",sb.toString().substring(0,Math.min(70,sb.length())));
			
			// The file is written before the text is returned.
			xmlParser(sb.toString());

			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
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
	 * Despite its name, this only saves the text as UTF-8 to catalogue.xml, replacing any earlier
	 * file.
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
			
			File f = new File(Environment.getExternalStorageDirectory() + "/data_com.renvaza.hydrasav/catalogue.xml");
			
			// The old file is deleted and an empty one created before writing, so the saved text
			// replaces any earlier catalogue.xml completely.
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
