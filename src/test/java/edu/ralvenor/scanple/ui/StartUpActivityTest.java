/*
 * Checks the start screen's two action bar tabs: tab 0 puts AirImageGridFragment in the content
 * area and tab 1 replaces it with LocalImageGridFragment. It also checks that one back press does
 * not quit but a second does.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import edu.ralvenor.scanple.Device;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

	@Test
	public void startsWithAirAndLocalTabsAndTheAirGrid() throws Exception {
		Device.wifi(false, "", "");
		StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, activity.getSupportActionBar().getTabCount());
		assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AirImageGridFragment);

		activity.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LocalImageGridFragment);
	}

	@Test
	public void onlyASecondBackPressInsideTheWindowQuits() {
		StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		// The first press only arms the exit; the second, made at once, lands inside the window
		// and finishes.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
