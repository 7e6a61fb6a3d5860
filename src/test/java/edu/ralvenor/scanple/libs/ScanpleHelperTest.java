package edu.ralvenor.scanple.libs;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import edu.ralvenor.scanple.Device;
import edu.ralvenor.scanple.models.ScanpleFile;

@RunWith(RobolectricTestRunner.class)
public class ScanpleHelperTest {

	@Test
	public void sortsNewestFirstAndDatesImagesByExifOrTheFallback() throws Exception {
		ArrayList<ScanpleFile> list = new ArrayList<ScanpleFile>();
		for (int time : new int[] { 20130101, 20140305, 20131231, 20140305, 20120615 }) {
			ScanpleFile f = new ScanpleFile();
			f.setTime(time);
			list.add(f);
		}
		String sorted = "";
		for (ScanpleFile f : ScanpleHelper.sort(list))
			sorted += f.getTime() + ";";
		assertEquals("20140305;20140305;20131231;20130101;20120615;", sorted);
		assertNull(ScanpleHelper.sort(new ArrayList<ScanpleFile>()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Device.app().getFilesDir(), "scans");
		Device.jpeg(new File(dir, "A.JPG"), 8, 8, 0, "2014:03:05 10:00:00");
		Device.jpeg(new File(dir, "b.jpg"), 8, 8, 0, null);
		new File(dir, "c.pdf").createNewFile();
		final TreeMap<String, Integer> times = new TreeMap<String, Integer>();
		ScanpleHelper.getLocalScanpleImage(new String[] { dir.getPath(), dir + "/new" }, new GetScanpleFileListCallback() {
			public void onSuccess(ArrayList<ScanpleFile> found) {
				for (ScanpleFile f : found)
					times.put(f.getName(), f.getTime());
			}
		});
		assertEquals("{A.JPG=20140305, b.jpg=20130101}", times.toString());
		assertTrue(new File(dir, "new").isDirectory());
	}
}
