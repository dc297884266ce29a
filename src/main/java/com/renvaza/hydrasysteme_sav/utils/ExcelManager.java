/*
 * Exports the shared Panier cart as an .xls workbook in the app's external-storage folder, using
 * the JExcel API. Building an instance first clears earlier cart files from that folder.
 * remplirFichier then creates a file named from the user and the date, writes a summary block and
 * a table with one row per cart item read from Panier.getInstance(), then writes and closes the
 * workbook. The fsource and workbook fields hold the file and workbook of the latest call.
 */
package com.renvaza.hydrasysteme_sav.utils;

import android.os.Environment;
import android.util.Log;

import com.renvaza.hydrasysteme_sav.globals.Panier;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import jxl.CellView;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class ExcelManager {

	private File fsource;
	private WritableWorkbook workbook;

	public ExcelManager() {

		// listFiles returns null when the folder does not exist or is not a directory, and then
		// the constructor does nothing.
		File[] dirFiles = new File(Environment.getExternalStorageDirectory() + "/data_com.renvaza.hydrasav/").listFiles();

		if (dirFiles == null)
			return;

		for (int i = 0; i < dirFiles.length; i++) {
			Log.i("File " + i, dirFiles[i].getName());
			// The match is anywhere in the name, not only as a prefix, so any file whose name
			// contains "panier" is removed.
			if (dirFiles[i].getName().contains("panier")) {
				dirFiles[i].delete();
				Log.i("Deleting File", dirFiles[i].getName());
			}
		}

	}

	/**
	 * Returns the absolute path of the written file, or null if the workbook could not be created
	 * or written.
	 */
	public String remplirFichier(String user, float total, String date) {

		// Makes the date usable in a file name: spaces become underscores, slashes become dashes
		// and colons become 'h', so "1/2 3:4" gives "1-2_3h4".
		String newDate = date.replace(' ', '_').replace('/', '-').replace(':', 'h');

		fsource = new File(Environment.getExternalStorageDirectory() + "/data_com.renvaza.hydrasav/" + "panier_" + user + "_" + newDate + ".xls");
		Log.i("File Source", fsource.getAbsolutePath());

		// A file of the same name is removed first, so a second export for the same user and time
		// replaces the first.
		if (fsource.exists())
			fsource.delete();

		try {
			workbook = Workbook.createWorkbook(fsource);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// Money values are formatted to two decimals and then parsed back. The comma replacement
		// handles locales that format 3.5 as "3,50", turning it into "3.50" so Float.parseFloat
		// accepts it.
		DecimalFormat df = new DecimalFormat("#.00");

		WritableSheet sheet = null;

		try {
			sheet = workbook.createSheet("commande", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Summary block: headings sit in row 4 and values in row 5, at columns 2, 4, 6 and 8 (all
		// zero-based).
		Label labelUser = new Label(2,4, "Client");
		Label labelUserData = new Label(2,5, user);
		Label labelDate = new Label(4,4, "Date");
		Label labelDateData = new Label(4,5, date);
		Label labelNbItems = new Label(6,4, "Nombre de lignes");
		Number labelNbItemsData = new Number(6,5, Panier.getInstance().nbItem());
		Label labelTotal = new Label(8,4, "Total");
		Number labelTotalData = new Number(8,5, Float.parseFloat(df.format(total).replace(',', '.')));

		try {
			sheet.addCell(labelUser);
			sheet.addCell(labelUserData);
			sheet.addCell(labelDate);
			sheet.addCell(labelDateData);
			sheet.addCell(labelNbItems);
			sheet.addCell(labelNbItemsData);
			sheet.addCell(labelTotal);
			sheet.addCell(labelTotalData);

		} catch (RowsExceededException e) {
			e.printStackTrace();
		} catch (WriteException e) {
			e.printStackTrace();
		}

		// On mets en gras les indices
		WritableFont boldFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);

		// Bold column headings go in row 10, columns 2 to 7, directly above the item rows.
		Label labelItem = new Label(2, 10, "Item", new WritableCellFormat(boldFont));
		Label labelArticle = new Label(3, 10, "Article", new WritableCellFormat(boldFont));
		Label labelCode = new Label(4, 10, "Code", new WritableCellFormat(boldFont));
		Label labelPrixUnitaire = new Label(5, 10, "Prix Unitaire", new WritableCellFormat(boldFont));
		Label labelNbPieces = new Label(6, 10, "Nombre de pièces", new WritableCellFormat(boldFont));
		Label labelTotalLigne = new Label(7, 10, "Total", new WritableCellFormat(boldFont));

		try {
			sheet.addCell(labelItem);
			sheet.addCell(labelArticle);
			sheet.addCell(labelCode);
			sheet.addCell(labelPrixUnitaire);
			sheet.addCell(labelNbPieces);
			sheet.addCell(labelTotalLigne);

		} catch (RowsExceededException e) {
			e.printStackTrace();
		} catch (WriteException e) {
			e.printStackTrace();
		}

		Panier cart = Panier.getInstance();

		// Item i is written to row i + 11 with a displayed number of i + 1, so the first item sits
		// just under the headings and is numbered 1.
		for (int i = 0; i < Panier.getInstance().nbItem(); i++) {

			Number labelItemData = new Number(2, i + 11, i + 1);
			Label labelArticleData = new Label(3, i + 11, cart.getArticle(i));
			Label labelCodeData = new Label(4, i + 11, cart.getCode(i));
			Number labelPrixUnitaireData = new Number(5, i + 11, Float.parseFloat(df.format(cart.getPrix(i)).replace(',', '.')));
			Number labelNbPiecesData = new Number(6, i + 11, cart.getQuantite(i));
			Number labelTotalLigneData = new Number(7, i + 11, Float.parseFloat(df.format(cart.getTotal(i)).replace(',', '.')));

			// On défini le format de cellule à 2 décimals après la virgule
			NumberFormat twodps = new NumberFormat("#.##");
			WritableCellFormat twodpsFormat = new WritableCellFormat(twodps);
			labelPrixUnitaireData.setCellFormat(twodpsFormat);
			labelTotalLigneData.setCellFormat(twodpsFormat);

			try {
				sheet.addCell(labelItemData);
				sheet.addCell(labelArticleData);
				sheet.addCell(labelCodeData);
				sheet.addCell(labelPrixUnitaireData);
				sheet.addCell(labelNbPiecesData);
				sheet.addCell(labelTotalLigneData);

			} catch (RowsExceededException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}

		}

		// Auto-sizes columns 2 to 7, the columns used by the item table.
		for (int i = 2; i < 8; i++) {

			CellView cell = sheet.getColumnView(i);
			cell.setAutosize(true);
			sheet.setColumnView(i, cell);
		}

		// Only a write failure makes the method return null. Errors while closing are logged and
		// do not change the result.
		boolean written = true;
		try {
			workbook.write();
		} catch (IOException e) {
			e.printStackTrace();
			written = false;
		}

		try {
			workbook.close();
		} catch (WriteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return written ? fsource.getAbsolutePath() : null;
	}

}
