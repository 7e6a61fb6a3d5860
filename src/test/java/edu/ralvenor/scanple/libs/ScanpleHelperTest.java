/*
 * Covers three ScanpleHelper behaviours under Robolectric: sorting newest first, listing local
 * images with their dates, and that a refused login leaves no credentials on later scanner
 * requests. The login test plays the scanner with a raw ServerSocket on loopback that answers two
 * requests in turn.
 */
package edu.ralvenor.scanple.libs;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.TreeMap;

import edu.ralvenor.scanple.Device;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.Utils;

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
		// Equal dates stay next to each other, while an empty input gives null rather than an
		// empty list.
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
		// A.JPG takes its EXIF date as yyyyMMdd, and b.jpg, which has none, gets 20130101. The PDF
		// is not listed, and the uppercase extension still counts as an image.
		assertEquals("{A.JPG=20140305, b.jpg=20130101}", times.toString());
		// The second folder did not exist and is created by the scan.
		assertTrue(new File(dir, "new").isDirectory());
	}

	@Test
	public void aRefusedLoginSendsNoCredentialsLater() throws Exception {
		final ServerSocket scanner = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Utils.setScannerAddress(Device.app(), "127.0.0.1:" + scanner.getLocalPort());
		final StringBuffer later = new StringBuffer();
		new Thread(() -> {
			// The first request is answered 401 and the second 200; only the second request's
			// headers are kept for the check.
			for (String status : new String[] { "401 Unauthorized", "200 OK" }) {
				try (Socket s = scanner.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					String head = "";
					for (String line; (line = in.readLine()) != null && !line.isEmpty();)
						head += line + "\n";
					later.append(status.startsWith("200") ? head : "");
					s.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
				} catch (IOException e) {
				}
			}
		}).start();
		final boolean[] refused = { false };
		ScanpleHelper.postLogin(Utils.URL_BASE2 + "home.asp", new RequestParams(), "user", "wrong", new ScannerCallback() {
			public void onFailure(String message) {
				refused[0] = true;
			}
		});
		// until runs the main looper, where the reply is handled, until the failure arrives or ten
		// seconds pass.
		Device.until(() -> refused[0]);
		ScanpleHelper.getFirmware(new ScannerCallback());
		Device.until(() -> later.length() > 0);
		scanner.close();
		// The firmware request sent after the refused login must carry no Authorization header.
		assertFalse(later.toString(), later.toString().contains("Authorization"));
	}
}
