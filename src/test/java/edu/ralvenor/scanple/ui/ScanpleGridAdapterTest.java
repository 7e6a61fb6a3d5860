/*
 * Builds ScanpleGridAdapter straight over files with chosen times and sizes under a chosen sort
 * preference, then checks section counts, item ranges and header texts.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import avision.com.miscan.R;
import edu.ralvenor.scanple.models.ScanpleFile;

/** The grid's sections: runs of one day, or size bands, in the order the database gives. */
@RunWith(RobolectricTestRunner.class)
public class ScanpleGridAdapterTest {
	private static final long MB = 1024 * 1024;

	@Test
	public void dateSectionsRunOverEqualDaysAndNameTheDay() {
		ScanpleGridAdapter adapter = adapter(R.string.sort_by_time, file(20140301, 1), file(20131205, 1),
				file(20131205, 1), file(20131201, 1));
		assertEquals(3, adapter.getNumHeaders());
		// Ranges are start inclusive, end exclusive: section 1 holds items 1 and 2, the two
		// December 5 files.
		assertArrayEquals(new int[] { 1, 3 }, adapter.getSectionItemPositionRagne(1));
		assertArrayEquals(new int[] { 3, 4 }, adapter.getSectionItemPositionRagne(2));
		assertEquals("March 1, 2014", header(adapter, 0, R.id.header_text));
		assertEquals("1 image", header(adapter, 0, R.id.section_items));
		assertEquals("December 5, 2013", header(adapter, 1, R.id.header_text));
		assertEquals("2 images", header(adapter, 1, R.id.section_items));
		// An empty list gives no sections.
		assertEquals(0, adapter(R.string.sort_by_time).getNumHeaders());
	}

	@Test
	public void sizeSectionsAreMegabyteBandsLargestFirst() {
		ScanpleGridAdapter adapter = adapter(R.string.sort_by_size, file(1, 3 * MB + 1), file(1, 3 * MB),
				file(1, 2 * MB + 1), file(1, 2 * MB), file(1, MB), file(1, 10));
		assertEquals(4, adapter.getNumHeaders());
		// Bands are strictly above each megabyte: exactly 3 MB joins 2 MB + 1 in "> 2 MB" (items 1
		// and 2), and exactly 1 MB falls with 10 bytes in "< 1 MB" (items 4 and 5).
		assertArrayEquals(new int[] { 1, 3 }, adapter.getSectionItemPositionRagne(1));
		assertArrayEquals(new int[] { 4, 6 }, adapter.getSectionItemPositionRagne(3));
		String[] bands = { "> 3 MB", "> 2 MB", "> 1 MB", "< 1 MB" };
		for (int i = 0; i < bands.length; i++) {
			assertEquals(bands[i], header(adapter, i, R.id.header_text));
		}
	}

	private static ScanpleGridAdapter adapter(int sort, ScanpleFile... files) {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(SettingActivity.KEY_GRIDVIEW_SORT, context.getString(sort)).commit();
		ScanpleGridAdapter adapter = new ScanpleGridAdapter(context, R.layout.header,
				new ArrayList<ScanpleFile>(Arrays.asList(files)), null, 0);
		adapter.countHeaders();
		return adapter;
	}

	private static String header(ScanpleGridAdapter adapter, int header, int id) {
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		return ((TextView) adapter.getHeaderView(header, null, parent).findViewById(id)).getText().toString();
	}

	private static ScanpleFile file(int time, long size) {
		ScanpleFile file = new ScanpleFile();
		// Time is a yyyyMMdd number, so 20140301 is March 1, 2014.
		file.setTime(time);
		file.setSize(size);
		return file;
	}
}
