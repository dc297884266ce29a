/*
 * Checks ExcelManager in a folder under the external storage directory. Creating the manager
 * deletes earlier cart sheets there but keeps other files. remplirFichier writes the cart to a
 * sheet named commande and returns the file's path, or null for a user name that contains a slash.
 * In the sheet, row 5 holds the user, date, line count and total in columns 2, 4, 6 and 8. Row 10
 * holds the item headers, and each cart line follows on its own row.
 */
package com.renvaza.hydrasysteme_sav.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renvaza.hydrasysteme_sav.TestSupport;
import com.renvaza.hydrasysteme_sav.globals.Panier;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cart written to an .xls sheet in the app's data folder. */
@RunWith(RobolectricTestRunner.class)
public class ExcelManagerTest {

	private File dir;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The folder is created before ExcelManager so that the old files can be placed in it.
		dir = new File(Environment.getExternalStorageDirectory(), "data_com.renvaza.hydrasav");
		dir.mkdirs();
	}

	@Test
	public void writesTheCartToASheetAndDeletesOlderCarts() throws Exception {
		// One earlier cart sheet and one unrelated file: only the first must be gone after the
		// constructor runs.
		File older = new File(dir, "panier_client01_01-12-2026_10h00.xls");
		File catalogue = new File(dir, "catalogue.xml");
		older.createNewFile();
		catalogue.createNewFile();
		Panier.getInstance().addItem("Fin de course", "Limit switch", "MO-CO-0002", 3, 12.5f, 37.5f);
		Panier.getInstance().addItem("Lame PVC blanche", "White PVC slat", "PV-CO-0007", 8, 45f, 360f);

		ExcelManager manager = new ExcelManager();
		assertFalse(older.exists());
		assertTrue(catalogue.exists());

		String path = manager.remplirFichier("client01", 397.5f, "16/12/2026 17:45");
		// The file name is built from the user and the date, with slashes turned into dashes and
		// the colon into "h".
		assertEquals(new File(dir, "panier_client01_16-12-2026_17h45.xls").getAbsolutePath(), path);

		Workbook workbook = Workbook.getWorkbook(new File(path));
		Sheet sheet = workbook.getSheet("commande");
		// jxl cells are addressed as (column, row), both counted from 0.
		assertEquals("client01", sheet.getCell(2, 5).getContents());
		assertEquals("16/12/2026 17:45", sheet.getCell(4, 5).getContents());
		assertEquals("2", sheet.getCell(6, 5).getContents());
		assertEquals(397.5, ((jxl.NumberCell) sheet.getCell(8, 5)).getValue(), 0.001);
		String[] headers = { "Item", "Article", "Code", "Prix Unitaire", "Nombre de pièces", "Total" };
		for (int i = 0; i < headers.length; i++)
			assertEquals(headers[i], sheet.getCell(2 + i, 10).getContents());
		assertEquals("Fin de course", sheet.getCell(3, 11).getContents());
		assertEquals("PV-CO-0007", sheet.getCell(4, 12).getContents());
		assertEquals(8, ((jxl.NumberCell) sheet.getCell(6, 12)).getValue(), 0);
		assertEquals(360, ((jxl.NumberCell) sheet.getCell(7, 12)).getValue(), 0.001);
		// Rows 0 to 10 reach the header, and the two cart lines add rows 11 and 12, giving 13
		// rows.
		assertEquals(13, sheet.getRows());
		workbook.close();

		// A user name with a slash gives null instead of a path.
		assertNull(manager.remplirFichier("client/01", 397.5f, "16/12/2026 17:45"));
	}
}
