/*
 * Exercises the Local tab of StartUpActivity by calling LocalImageGridFragment's click, header and
 * menu callbacks directly. It then checks grid sections and paths, database rows, files on disk,
 * started intents, toasts and croutons. Setup empties the edit and Scanple folders, writes a and c
 * to the Scanple folder and b to the edit folder, and adds a one-page x.pdf. open selects the tab
 * and waits for the loading view to go away; action reaches the private action mode by reflection;
 * paths and headers read the static file list and the adapter's sections.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import avision.com.miscan.R;
import edu.ralvenor.scanple.Device;
import edu.ralvenor.scanple.util.Utils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalImageGridFragmentTest {
	private StartUpActivity activity;
	private LocalImageGridFragment local;
	private File a, b, c;

	@Before
	public void threeJpegsAndAPdf() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The folders must exist first, since listFiles on a missing folder returns null and the
		// loops would fail; only top-level files are deleted.
		Utils.makeScanpleFolder();
		for (String dir : new String[] { Utils.EDIT_FOLDER, Utils.SCANPLE_FOLDER })
			for (File f : new File(dir).listFiles())
				f.delete();
		// a and b share March 5, 2014 though they sit in different folders; c has no date and is
		// expected under January 1, 2013.
		a = Device.jpeg(new File(Utils.SCANPLE_FOLDER, "a.jpg"), 40, 30, 0xffff0000, "2014:03:05 10:00:00");
		b = Device.jpeg(new File(Utils.EDIT_FOLDER, "b.jpg"), 20, 60, 0xff00ff00, "2014:03:05 11:00:00");
		c = Device.jpeg(new File(Utils.SCANPLE_FOLDER, "c.jpg"), 30, 30, 0xff0000ff, null);
		// One page 100 wide, with a fixed modification time.
		pdf("x.pdf", 100).setLastModified(1400000000000L);
	}

	@Test
	public void listsImagesUnderTheirDatesAndPdfsAfterTheDocumentButton() throws Exception {
		open();
		assertEquals("March 5, 2014/2;January 1, 2013/1;", headers());
		assertEquals(Arrays.asList(a.getPath(), b.getPath(), c.getPath()), paths());
		// Cell 0 should show a at 40x30; a TransitionDrawable is unwrapped to layer 1, the image
		// being faded in, before measuring.
		final ImageView cell = (ImageView) ((ScanpleGridAdapter) field("mAdapter")).getView(0, null, null)
				.findViewById(R.id.gridImage);
		Device.until(new Callable<Boolean>() {
			public Boolean call() {
				Drawable d = cell.getDrawable();
				d = d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d;
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 40
						&& ((BitmapDrawable) d).getBitmap().getHeight() == 30;
			}
		});
		// A refresh rescans without duplicating rows: still three in the table and three paths.
		local.onOptionsItemSelected(Device.item(R.id.air_refresh));
		loaded();
		assertEquals(3, activity.getDataSource().getAllFiles(0, "Local_Image").size());
		assertEquals(3, paths().size());
		documents();
		assertEquals(Arrays.asList(new File(Utils.SCANPLE_FOLDER, "x.pdf").getPath()), paths());
	}

	@Test
	public void deleteRemovesFilesFromDiskTableAndGrid() throws Exception {
		open();
		// A long click on item 0 starts the action mode with a selected; delete asks for
		// confirmation first.
		local.onItemLongClick(null, null, 0, 0);
		action(R.id.local_delete);
		ok();
		assertFalse(a.exists());
		assertEquals(Arrays.asList(b.getPath(), c.getPath()), paths());
		assertEquals(2, activity.getDataSource().getAllFiles(0, "Local_Image").size());
		// Only a left the March section, so it drops from 2 to 1.
		assertEquals("March 5, 2014/1;January 1, 2013/1;", headers());
		local.onItemLongClick(null, null, 0, 0);
		action(R.id.local_select_all);
		action(R.id.local_delete);
		ok();
		assertFalse(b.exists() || c.exists());
		assertEquals(0, activity.getDataSource().getAllFiles(0, "Local_Image").size());
		// With nothing left the grid is hidden and an info crouton appears, looked up by its
		// layout id as a view id.
		assertEquals(View.GONE, local.getView().findViewById(R.id.gridView).getVisibility());
		Device.until(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.layout.crouton_info) != null;
			}
		});
	}

	@Test
	public void shareSendsTheFilesSelectedByItemAndSection() throws Exception {
		open();
		local.onItemLongClick(null, null, 0, 0);
		// Header 1 is the January 2013 section, so clicking it adds c; the shared URIs come in
		// grid order, a then c.
		local.onHeaderClick(null, null, 1);
		action(R.id.local_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(c)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void mergesImagesInPickOrderIntoAPdf() throws Exception {
		open();
		merge(R.id.air_merge, "");
		// An empty name only shows the toast; no PDF appears beside b.jpg.
		assertEquals(activity.getString(R.string.please_input_filename), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("b.jpg"), Arrays.asList(new File(Utils.EDIT_FOLDER).list()));
		merge(R.id.air_merge, "m");
		// merge picks the last item c (30x30) before the first item a (40x30), and the pages
		// follow that pick order; the PDF lands in the edit folder and shows in the document list
		// after a reload.
		assertEquals("30x30;40x30;", pages(new File(Utils.EDIT_FOLDER, "m.pdf")));
		assertEquals(2, new File(Utils.EDIT_FOLDER).list().length);
		loaded();
		documents();
		assertTrue(paths().contains(Utils.EDIT_FOLDER + "/m.pdf"));
	}

	@Test
	public void mergesPdfsPickedUnderAHeader() throws Exception {
		// y.pdf has pages 200 and 300 wide; the expected output puts them ahead of x's single
		// 100-wide page, so y is in the first header and x is the last item.
		pdf("y.pdf", 200, 300);
		open();
		documents();
		merge(0, "d");
		assertEquals("200x100;300x100;100x100;", pages(new File(Utils.EDIT_FOLDER, "d.pdf")));
	}

	@Test
	public void aFolderThatCannotBeListedShowsTheErrorAndRefreshRetries() throws Exception {
		File edit = new File(Utils.EDIT_FOLDER);
		b.delete();
		// A plain file in place of the edit folder makes listing fail; it is removed in finally so
		// the refresh succeeds and lists a and c, b being deleted.
		edit.delete();
		edit.createNewFile();
		try {
			open();
			assertNotNull(activity.findViewById(R.layout.crouton_error));
		} finally {
			edit.delete();
		}
		local.onOptionsItemSelected(Device.item(R.id.air_refresh));
		loaded();
		assertEquals(Arrays.asList(a.getPath(), c.getPath()), paths());
	}

	@Test
	public void opensAPdfInAViewerOrTheStore() throws Exception {
		open();
		documents();
		local.onItemClick(null, null, 0, 0);
		// With no viewer registered the click shows a toast and starts a market URI.
		assertEquals(activity.getString(R.string.no_pdf_app), ShadowToast.getTextOfLatestToast());
		assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "pdf.viewer";
		viewer.activityInfo.name = "pdf.viewer.View";
		// Once a viewer resolves the PDF VIEW intent, the same click opens x.pdf with it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
		local.onItemClick(null, null, 0, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(new File(Utils.SCANPLE_FOLDER, "x.pdf")), view.getData());
	}

	@Test
	public void sortDialogStoresTheChoiceAndRegroups() throws Exception {
		// a grows to 2,500,000 bytes (about 2.4 MB) and c to 1,500,000 (about 1.4 MB) while b
		// stays under 1 MB, one file per band in the order a, c, b.
		pad(a, 2500000);
		pad(c, 1500000);
		open();
		// Dialog item 1 is size and item 0 time; the stored value is the label text.
		sort(1);
		assertEquals(activity.getString(R.string.sort_by_size), PreferenceManager
				.getDefaultSharedPreferences(activity).getString("gridview_sort", ""));
		assertEquals("> 2 MB/1;> 1 MB/1;< 1 MB/1;", headers());
		assertEquals(Arrays.asList(a.getPath(), c.getPath(), b.getPath()), paths());
		sort(0);
		assertEquals("March 5, 2014/2;January 1, 2013/1;", headers());
	}

	private void open() throws Exception {
		Device.wifi(false, "", "");
		activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		local = (LocalImageGridFragment) activity.localImageGridFragment;
		loaded();
	}

	private void loaded() throws Exception {
		Device.until(new Callable<Boolean>() {
			public Boolean call() {
				// The loading view going GONE marks the end of a load; refresh, sort and reload
				// all wait on it.
				return local.getView() != null && local.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
			}
		});
	}

	private void documents() throws Exception {
		// Only an ACTION_UP is dispatched, which is enough to switch the grid to documents.
		local.getView().findViewById(R.id.document_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private void action(int id) throws Exception {
		((ActionMode) field("mMode")).getMenu().performIdentifierAction(id, 0);
		Device.settle(50);
	}

	/** Picks the last item, then the first, in merge mode entered from the menu item; or (0) the first header's files, then the last item. */
	private void merge(int item, String name) throws Exception {
		if (item != 0) {
			local.onOptionsItemSelected(Device.item(item));
		} else {
			local.onHeaderClick(null, null, 0);
			// In header mode item 0 of the choice dialog is taken, and afterwards only the last
			// item.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		}
		local.onItemClick(null, null, paths().size() - 1, 0);
		if (item != 0)
			local.onItemClick(null, null, 0, 0);
		action(R.id.local_do_merge);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.settle(50);
	}

	private void ok() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.settle(50);
	}

	private void sort(int which) throws Exception {
		local.onOptionsItemSelected(Device.item(R.id.air_sort));
		Device.settle(50);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		loaded();
	}

	private Object field(String name) throws Exception {
		Field f = LocalImageGridFragment.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(local);
	}

	private ArrayList<String> paths() {
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < LocalImageGridFragment.mLocalFile.size(); i++)
			paths.add(LocalImageGridFragment.mLocalFile.get(i).getPath());
		return paths;
	}

	private String headers() throws Exception {
		ScanpleGridAdapter adapter = (ScanpleGridAdapter) field("mAdapter");
		String s = "";
		for (int i = 0; i < adapter.getNumHeaders(); i++) {
			View v = adapter.getHeaderView(i, null, null);
			// One label/count entry per section, for example "March 5, 2014/2;".
			s += ((TextView) v.findViewById(R.id.header_text)).getText() + "/" + adapter.getCountForHeader(i) + ";";
		}
		return s;
	}

	private static String pages(File pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.getPath());
		String s = "";
		// PdfReader numbers pages from 1; sizes are cut to whole points.
		for (int i = 1; i <= reader.getNumberOfPages(); i++)
			s += (int) reader.getPageSize(i).getWidth() + "x" + (int) reader.getPageSize(i).getHeight() + ";";
		return s;
	}

	private static File pdf(String name, int... widths) throws Exception {
		Document doc = new Document();
		PdfWriter.getInstance(doc, new FileOutputStream(new File(Utils.SCANPLE_FOLDER, name)));
		doc.open();
		for (int w : widths) {
			doc.setPageSize(new Rectangle(w, 100));
			doc.newPage();
			// Each page gets a paragraph because iText drops a new page that has nothing on it.
			doc.add(new Paragraph(name));
		}
		doc.close();
		return new File(Utils.SCANPLE_FOLDER, name);
	}

	private static void pad(File f, long size) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		// Grows the file in place so only its size changes for the size sort.
		raf.setLength(size);
		raf.close();
	}
}
