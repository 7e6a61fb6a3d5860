/*
 * Tests the slideshow web server end to end under Robolectric. Real JPEGs are written under a
 * fresh folder, the detail screen is opened over them with the real ScanpleServerService bound,
 * and plain HTTP requests to loopback check the page, its scripts, the JSON API, the image bytes
 * and which paths may be read. closeDetail tears down the screen and the service and removes the
 * folder, which frees the port for the next test.
 */
package calranor.com.webserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Scanner;

import avision.com.miscan.R;
import edu.ralvenor.scanple.Device;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.ui.ImageDetailActivity;
import edu.ralvenor.scanple.ui.LocalImageGridFragment;
import edu.ralvenor.scanple.util.ScanpleServerService;

@RunWith(RobolectricTestRunner.class)
public class ScanpleServerTest {

	/**
	 * nanoTime in the folder name gives each test instance its own folder, so files left by one
	 * test cannot satisfy another test's checks.
	 */
	private final File root = new File("/storage/emulated/server-test-" + System.nanoTime());
	private final Intent serviceIntent = new Intent(Device.app(), ScanpleServerService.class);
	private ServiceController<ScanpleServerService> service;
	private ActivityController<ImageDetailActivity> detail;

	/** Opens the detail screen on the given local files at position current, with the real service bound. */
	private void openDetail(File[] files, int current) {
		// The static list is filled before the activity is built, and LOCAL_LIST_SIZE below is set
		// to its length.
		LocalImageGridFragment.mLocalFile = new ArrayList<ScanpleFile>();
		for (File f : files) {
			LocalImageGridFragment.mLocalFile.add(new ScanpleFile(Uri.fromFile(f)));
		}
		service = Robolectric.buildService(ScanpleServerService.class).create();
		// Without this mapping, Robolectric would not hand the created service's binder to the
		// activity's bindService call; with it, the connection receives the real LocalBinder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
				new ComponentName(Device.app(), ScanpleServerService.class), service.get().onBind(serviceIntent));
		detail = Robolectric.buildActivity(ImageDetailActivity.class, new Intent(Device.app(), ImageDetailActivity.class)
				.putExtra("extra_image", current).putExtra("LOCAL", true).putExtra("LOCAL_LIST_SIZE", files.length)).setup();
		// Idling the main looper runs the queued service connection and start-up work before any
		// request is sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Closes the detail screen, which must unbind its connection; Robolectric does not pass that on to the
	 * service, so the test then unbinds and destroys it as the system does for its last client.
	 */
	@After
	public void closeDetail() throws IOException {
		// detail is null when a test has already called closeDetail itself, as the first test
		// does, so the later @After run only removes files.
		if (detail != null) {
			detail.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
			// Exactly one unbound connection shows that the destroyed activity released its
			// binding.
			assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
			service.unbind().destroy();
			detail = null;
		}
		// listFiles returns null when the folder was never made or is already gone; the loop then
		// runs zero times.
		for (File f : root.listFiles() == null ? new File[0] : root.listFiles()) {
			f.delete();
		}
		root.delete();
	}

	/** [status, content type, body] of a GET on the server's port on loopback. */
	private static String[] get(String path) throws IOException {
		// Connection: close stops HttpURLConnection from reusing a pooled socket, so a stopped
		// server shows up as a refused connect.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ScanpleServer.PORT + path).openConnection();
		c.setRequestProperty("Connection", "close");
		int code = c.getResponseCode();
		// getInputStream throws for error codes, so the error stream is read instead. The \A
		// delimiter makes the whole body one token, and ISO-8859-1 maps each byte to one char, so
		// the body's length equals its byte count.
		InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream();
		Scanner s = new Scanner(in, "ISO-8859-1").useDelimiter("\\A");
		String body = s.hasNext() ? s.next() : "";
		return new String[] { String.valueOf(code), c.getContentType(), body };
	}

	private File[] threeImages() throws IOException {
		return new File[] { Device.jpeg(new File(root, "a.jpg"), 320, 240, Color.RED, null),
				Device.jpeg(new File(root, "b.jpg"), 640, 480, Color.GREEN, null),
				Device.jpeg(new File(root, "c.jpg"), 800, 600, Color.BLUE, null) };
	}

	@Test
	public void slideshowFollowsTheDetailScreenWhileItIsOpen() throws Exception {
		File[] files = threeImages();
		openDetail(files, 1);

		String[] page = get("/");
		assertEquals("200", page[0]);
		assertTrue(page[2].contains("galleria.min.js") && page[2].contains("/api?query=all"));
		for (String script : new String[] { "/jquery.min.js", "/galleria.min.js", "/galleria.classic.min.js" }) {
			String[] js = get(script);
			assertEquals(script, "200", js[0]);
			assertEquals("application/javascript", js[1]);
			assertTrue(script, js[2].length() > 1000);
		}

		JSONArray all = new JSONArray(get("/api?query=all")[2]);
		assertEquals(3, all.length());
		for (int i = 0; i < 3; i++) {
			JSONObject o = all.getJSONObject(i);
			// The description is the size in whole kilobytes; for example, 5000 bytes gives 5000 /
			// 1024 = 4, so "4KB".
			assertTrue(o.getString("image").endsWith(":8080" + files[i].getPath()));
			assertEquals(files[i].getName(), o.getString("title"));
			assertEquals(files[i].length() / 1024 + "KB", o.getString("description"));
		}
		// The position starts at 1 as opened and becomes 2 after the pager moves.
		assertEquals(1, new JSONObject(get("/api?query=change")[2]).getInt("position"));
		((ViewPager) detail.get().findViewById(R.id.pager)).setCurrentItem(2, false);
		assertEquals(2, new JSONObject(get("/api?query=change")[2]).getInt("position"));

		String[] image = get(files[1].getPath());
		assertEquals("200", image[0]);
		assertEquals("image/jpeg", image[1]);
		assertEquals(files[1].length(), image[2].length());

		// Closing the screen must stop the server, so a new connect is refused. The @After call
		// that follows finds detail null.
		closeDetail();
		try {
			get("/");
			fail("the port still answers after the detail screen closed");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void servesOnlyFilesUnderTheStorageRoot() throws Exception {
		File[] files = threeImages();
		File outside = File.createTempFile("outside", ".jpg");
		File lookalike = new File("/mnt/sdcard-" + root.getName() + "/x.jpg");
		File nested = new File(outside.getParentFile(), root.getName() + "/storage/emulated/0/x.jpg");
		lookalike.getParentFile().mkdirs();
		Files.copy(files[0].toPath(), lookalike.toPath());
		nested.getParentFile().mkdirs();
		Files.copy(files[0].toPath(), nested.toPath());
		Files.createSymbolicLink(new File(root, "link.jpg").toPath(), outside.toPath());
		openDetail(files, 0);
		try {
			// A path that climbs out of the root and back in still resolves under it, so it is
			// served.
			assertEquals("200", get(root + "/../" + root.getName() + "/a.jpg")[0]);
			// climbing out, a link out, a name that only starts like the root, the root's name nested elsewhere
			assertEquals("500", get(root + "/../../../" + outside.getPath())[0]);
			assertEquals("500", get(root + "/link.jpg")[0]);
			assertEquals("500", get(lookalike.getPath())[0]);
			assertEquals("500", get(nested.getPath())[0]);
			// a path that names no storage root is answered with the page, never the file
			assertTrue(get(outside.getPath())[2].startsWith("<html>"));
		} finally {
			outside.delete();
			lookalike.delete();
			lookalike.getParentFile().delete();
			nested.delete();
			// Walks up from nested's folder and deletes each emptied directory, stopping at the
			// temp folder, which is kept.
			for (File d = nested.getParentFile(); !d.equals(outside.getParentFile()); d = d.getParentFile()) {
				d.delete();
			}
		}
	}
}
