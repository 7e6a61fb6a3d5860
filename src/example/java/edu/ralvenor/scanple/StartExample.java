package edu.ralvenor.scanple;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import avision.com.miscan.R;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.ui.AirImageGridFragment;
import edu.ralvenor.scanple.ui.StartUpActivity;
import edu.ralvenor.scanple.util.Utils;

/**
 * Starts the app as the launcher would, on a device joined to the scanner's Wi-Fi, with the
 * scanner address setting pointing at -Dscanner=host:port (the scanner stand-in), with its
 * external storage mounted. Optional
 * -Daccount=user:password is the account the user entered before. Prints the tabs and the files of
 * the Air grid once the sync has ended, and saves the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		Device.wifi(true, "Scanner", "02:00:00:00:00:01");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Utils.setScannerAddress(Device.app(), System.getProperty("scanner", "127.0.0.1:8123"));
		String[] account = System.getProperty("account", ":").split(":", -1);
		android.preference.PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
				.putString("username", account[0]).putString("password", account[1]).commit();

		final StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		final View loading = activity.findViewById(R.id.loading);
		Device.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return loading.getVisibility() != View.VISIBLE;
			}
		});
		Device.settle(500);

		for (int i = 0; i < activity.getSupportActionBar().getTabCount(); i++) {
			activity.getSupportActionBar().setSelectedNavigationItem(i);
			Device.settle(100);
			Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
			System.out.println("tab " + i + ": " + shown.getClass().getSimpleName());
		}
		activity.getSupportActionBar().setSelectedNavigationItem(0);
		Device.settle(1000);

		System.out.println("Air grid:");
		for (ScanpleFile file : AirImageGridFragment.mAirFile) {
			System.out.println("  " + file.getName() + "  " + file.getTime() + "  " + file.getSize() + " bytes");
		}

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("window saved to " + png.getAbsolutePath());
	}
}
