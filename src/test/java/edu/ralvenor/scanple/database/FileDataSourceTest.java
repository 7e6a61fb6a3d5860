/*
 * Checks that FileDataSource keeps one row per path when the same three files are added twice, and
 * orders them by the chosen mode within one category.
 */
package edu.ralvenor.scanple.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import edu.ralvenor.scanple.Device;
import edu.ralvenor.scanple.models.ScanpleFile;

@RunWith(RobolectricTestRunner.class)
public class FileDataSourceTest {

	@Test
	public void ordersNewestOrLargestFirstWithOneRowPerPath() {
		FileDataSource db = new FileDataSource(Device.app());
		ArrayList<ScanpleFile> list = new ArrayList<ScanpleFile>();
		list.add(file("p1", 20130101, 300));
		list.add(file("p2", 20140305, 100));
		list.add(file("p3", 20140305, 200));
		db.addScanpleFiles(list, "Local_Image");
		db.addScanpleFiles(list, "Local_Image");
		// Mode 0 puts both 2014 rows before the 2013 one. Mode 1 orders by size: 300, 200, 100.
		assertEquals("p2;p3;p1;", paths(db.getAllFiles(0, "Local_Image")));
		assertEquals("p1;p3;p2;", paths(db.getAllFiles(1, "Local_Image")));
		// Rows are kept per category name, so a category that was never filled returns an empty
		// list.
		assertEquals("", paths(db.getAllFiles(0, "Local_Document")));
	}

	private static ScanpleFile file(String path, int time, long size) {
		ScanpleFile f = new ScanpleFile();
		f.setPath(path);
		f.setTime(time);
		f.setSize(size);
		return f;
	}

	private static String paths(ArrayList<ScanpleFile> files) {
		String s = "";
		for (ScanpleFile f : files)
			s += f.getPath() + ";";
		return s;
	}
}
