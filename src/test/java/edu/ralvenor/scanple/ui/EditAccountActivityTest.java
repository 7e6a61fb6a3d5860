/*
 * Tests EditAccountActivity against a ScannerStandIn whose account is account.properties in a
 * temporary folder. With a scanner, the screen shows the user, rejects a wrong old password
 * locally, closes the wait dialog when the scanner refuses the change, then writes the new
 * password and closes after a countdown. Without one, it shows the error layout and submit gives a
 * no-scanner toast.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import avision.com.miscan.R;
import edu.ralvenor.scanple.Device;
import scanner.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class EditAccountActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static EditAccountActivity start() {
		Intent intent = new Intent(Device.app(), EditAccountActivity.class);
		// Resolving the intent first checks that the activity is declared in the manifest.
		assertNotNull(Device.app().getPackageManager().resolveActivity(intent, 0));
		return Robolectric.buildActivity(EditAccountActivity.class, intent).setup().get();
	}

	private static void submit(EditAccountActivity activity, String oldPass, String newPass) {
		((EditText) activity.findViewById(R.id.old_pass)).setText(oldPass);
		((EditText) activity.findViewById(R.id.new_pass)).setText(newPass);
		activity.onOptionsItemSelected(Device.item(R.id.submit));
	}

	/** Writes the scanner's account. */
	private File account(String pwd) throws Exception {
		File file = new File(tmp.getRoot(), "account.properties");
		// Overwrites the file and returns it so the test can read it back.
		return Files.write(file.toPath(), ("user=admin\npwd=" + pwd + "\n").getBytes("UTF-8")).toFile();
	}

	@Test
	public void showsTheUserChecksTheOldPasswordThenChangesItOnTheScannerAndCloses() throws Exception {
		final File account = account("old");
		ScannerStandIn scanner = Device.scanner(tmp.getRoot());
		try {
			final EditAccountActivity activity = start();
			Device.until(() -> activity.findViewById(R.id.username_text) != null);
			assertEquals("Current user: admin", ((TextView) activity.findViewById(R.id.username_text)).getText().toString());

			// A wrong old password is caught before the scanner is contacted, giving a toast and
			// no dialog.
			submit(activity, "wrong", "new");
			assertEquals(activity.getString(R.string.error_password), ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog()); // the wait dialog comes before any post

			// changed on the scanner meanwhile: the post is refused and the wait dialog goes
			account("other");
			submit(activity, "old", "new");
			final Dialog waiting = ShadowDialog.getLatestDialog();
			// Polls until the scanner's refusal hides the wait dialog.
			Device.until(() -> !waiting.isShowing());
			// Restored so the next submit is accepted.
			account("old");

			submit(activity, "old", "new");
			// Success means the file gains pwd=new and a 20-second countdown dialog appears.
			Device.until(() -> new String(Files.readAllBytes(account.toPath()), "UTF-8").contains("pwd=new"));
			Device.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && String.valueOf(
					shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()).equals("Please wait 20 seconds"));
			final Dialog countdown = ShadowDialog.getLatestDialog();
			// the countdown is cut to its last second instead of waiting 20 s
			Field time = EditAccountActivity.class.getDeclaredField("time");
			time.setAccessible(true);
			time.setInt(activity, 0);
			// The activity finishes only once the countdown dialog is gone.
			Device.until(() -> activity.isFinishing() && !countdown.isShowing());
		} finally {
			scanner.stop();
		}
	}

	@Test
	public void withoutAScannerItShowsTheErrorLayoutAndSubmitSaysNoScanner() throws Exception {
		// A scanner started and stopped at once leaves the configured address with no server.
		Device.scanner(tmp.getRoot()).stop();
		final EditAccountActivity activity = start();
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The content is replaced by a single TextView carrying the not-found message.
		Device.until(() -> content.getChildCount() == 1 && content.getChildAt(0) instanceof TextView);
		assertEquals(activity.getString(R.string.cannot_find_scanner), ((TextView) content.getChildAt(0)).getText().toString());
		activity.onOptionsItemSelected(Device.item(R.id.submit));
		assertEquals(activity.getString(R.string.error_no_scanner), ShadowToast.getTextOfLatestToast());
	}
}
