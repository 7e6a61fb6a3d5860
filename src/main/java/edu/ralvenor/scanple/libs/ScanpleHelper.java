/*
 * Static helpers that make HTTP calls to a device through one shared AsyncHttpClient, list photos
 * and documents on the device or in local folders, select and sort ScanpleFile entries, build
 * PDFs, and convert units and streams. Network results arrive later through ScannerCallback or
 * GetScanpleFileListCallback, while local listings call back before returning. postLogin leaves a
 * Basic Authorization header on the shared client, so the header goes with every later request.
 * Its success also fills the Utils credential fields, which getVerifyPassword overwrites too.
 * Device listings are XML parsed by ScanpleSAXParser, and page queries pull values out with
 * regular expressions. sort keeps its working list in static fields that quicksort and exchange
 * use.
 */
package edu.ralvenor.scanple.libs;

import android.content.Context;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.xml.sax.SAXException;

public class ScanpleHelper {

    private static final String TAG = "ImageHelper";
    private static final int MIN_EXPECTED_ARGS_NUM = 6;

    /**
     * One client serves every request below, so headers added to it, such as the one from
     * postLogin, go with all later calls until removed.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    // loopj 1.4.4 keeps a response handler only weakly while its reply waits for the main thread,
    // and a collected handler never calls back: each one is held here until it has finished.
    private static final Set<AsyncHttpResponseHandler> running = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

    /**
     * Every handler passed to client here extends this class: the constructor adds the instance to
     * running and onFinish removes it, so the handler stays reachable from creation until its
     * request ends. A subclass that overrides onFinish has to call super, or its entry is never
     * removed.
     */
    private static class HeldResponseHandler extends AsyncHttpResponseHandler {
        HeldResponseHandler() {
            running.add(this);
        }

        @Override
        public void onFinish() {
            running.remove(this);
        }
    }

    ////////////刪除檔案/////////////////////////////////////////////

    public static void deleteAirFile(final String url) {
        Log.d("hg", "deleteAirFile----- url: " + url);
        // The delete command is a POST to the file's own URL with a fixed suffix appended; the
        // outcome is only logged, and nothing is reported to the caller.
        client.post(url + ".delete.chipsipcmd", new HeldResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                Log.d("hg", "onSuccess----- : ");
                super.onSuccess(statusCode, headers, content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.e("hg", "onFailure----- : ");
                super.onFailure(error, content);
            }
        });
    }

    //////////////登入帳號頁面///////////////////////////////////////////////

    public static void postLogin(final String url, final RequestParams params, final String user, final String pwd, final ScannerCallback callback) {
        Log.i("hg", "postLogin----- user: " + user);
        // Basic authentication: user and password joined by a colon and Base64 encoded without
        // line breaks, so user a with password b gives the value Basic YTpi; the header stays on
        // the shared client for all later requests.
        client.addHeader("Authorization",
                "Basic " + Base64.encodeToString((user + ":" + pwd).getBytes(), Base64.NO_WRAP));

        client.post(url, params, new HeldResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                Log.i("hg", "postLogin onSuccess----:" + content);
                // The credentials go into the Utils static fields and AUTHORIZED is set before the
                // caller hears of the success, which it does through onSuccess with an empty
                // string.
                Utils.AUTHORIZED = true;
                Utils.VERIFY_USERNAME = user;
                Utils.VERIFY_USERPWD = pwd;
                callback.onSuccess("");

                super.onSuccess(statusCode, headers, content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Log.e("myDebug", "postLogin onFailure:" + content);
                // Refused credentials do not go along with later requests
                client.removeHeader("Authorization");
                Utils.AUTHORIZED = false;
                callback.onFailure(content);
            }
        });
    }

    public static void postEditAccount(final String url, final RequestParams params, final ScannerCallback callback) {

        // Uses whatever Authorization header the shared client carries at the time; success
        // reports an empty string, and failure passes on the response body.
        client.post(url, params, new HeldResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                callback.onSuccess("");
                super.onSuccess(statusCode, headers, content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                callback.onFailure(content);
            }
        });
    }

    /**
     * Fetches the login page and reads the stored user and password values out of its script text,
     * replacing the credentials kept in Utils.
     */
    public static void getVerifyPassword(final ScannerCallback callback) {
        Log.i("hg", "-getVerifyPassword--client.get: " + Utils.URL_LOGIN_WEBPAGE2);
        client.get(Utils.URL_LOGIN_WEBPAGE2, new HeldResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                // The page holds the stored credentials, so its content is not logged
                Log.i("hg", "---content received");
                super.onSuccess(statusCode, headers, content);
                // The non-greedy groups stop at the first closing quote, and the pattern needs
                // exactly one newline followed by one or more tabs between the user and pwd
                // assignments.
                Pattern p = Pattern.compile("user=\"(.*?)\";\n\t+var pwd=\"(.*?)\";");
                Matcher m = p.matcher(content);
                // When the page does not match, no callback is made at all.
                if (m.find()) {
                    Utils.VERIFY_USERNAME = m.group(1);
                    Utils.VERIFY_USERPWD = m.group(2);
                    callback.onSuccess("");
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                callback.onFailure(content);
                super.onFailure(error, content);
                Log.i("myDebug", "---onFailure: " + content);
            }
        });
    }

    public static void getFirmware(final ScannerCallback callback) {
        // Reports the text on the line that ends with the closing html tag, from the newline
        // before it up to the tag: a body of <html>\n1.02</html> gives 1.02.
        client.get(Utils.URL_FIRMWARE, new HeldResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                super.onSuccess(statusCode, headers, content);
                // The dot does not match line breaks, so the captured text never spans lines; find
                // tries each newline in turn until one is followed by text and the tag on the same
                // line.
                Pattern p = Pattern.compile("\\n(.*?)</html>");
                Matcher m = p.matcher(content);
                // Without a match, no callback is made.
                if (m.find()) {
                    callback.onSuccess(m.group(1));
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                callback.onFailure(content);
                super.onFailure(error, content);
            }
        });
    }

    /**
     * Reports the text of the page's title element through the callback. The method itself returns
     * null at once, because the answer only arrives later. A failure, or a page without a title,
     * never reaches the callback.
     */
    public static Boolean checkLogin(final ScannerCallback callback) {
        Log.i("hg", "-checkLogin--url: " + Utils.URL_LOGIN_WEBPAGE2);
        client.get(Utils.URL_LOGIN_WEBPAGE2, new HeldResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                super.onSuccess(statusCode, headers, content);
                Log.i("hg", "-checkLogin--content received");
                Pattern p = Pattern.compile("<title>(.*?)</title>");
                Matcher m = p.matcher(content);
                if (m.find()) {
                    callback.onSuccess(m.group(1));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.i("myDebug", "-checkLogin--onFailure: " + content);
                super.onFailure(error, content);
            }
        });
        return null;
    }


    /////////////取得shoot Mode中的Scanple檔///////////////////////////////

    public static void getAirScanpleImage(final String url, final GetScanpleFileListCallback callback) {
        Log.i("myDebug", "----getAirScanpleImage==Url:" + url);
        if (Utils.AUTHORIZED) {
            Log.i("myDebug", "----AUTHORIZED===22222");
        }

        // The AUTHORIZED check above only logs; the request is sent either way, with whatever
        // headers the client holds.
        client.get(url, new HeldResponseHandler() {

            @Override
            public void onStart() {

                super.onStart();
            }

            @Override
            public void onSuccess(String response) {
                Log.i("myDebug", "----getAirScanpleImage==11111");
                // One time value, taken before parsing, is stamped on every entry as its download
                // time.
                int currentTime = Utils.getCurrentTimeInt();

                ArrayList<ScanpleFile> list = new ArrayList<ScanpleFile>();
                try {
                    Log.i("myDebug", "----getAirScanpleImage==222");
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser saxParser = factory.newSAXParser();

                    ScanpleSAXParser handler = new ScanpleSAXParser();
                    InputStream stream = new ByteArrayInputStream(response.getBytes("UTF-8"));           // define InputStream with byte array of xml file

                    Log.i("myDebug", "----getAirScanpleImage==3333");
                    saxParser.parse(stream, handler);
                    // The list is replaced only after a complete parse, so a parse error leaves
                    // the empty list made above.
                    list = handler.getList();

                    Iterator<ScanpleFile> iter = list.iterator();

                    while (iter.hasNext()) {
                        ScanpleFile item = iter.next();
                        Log.i("myDebug", "----item.setPath==" + Utils.URL_BASE2 + "/sda1/DCIM/100PHOTO/" + item.getName().replace(" ", "%20"));
                        // Spaces in the name become %20 so the path works as a URL; no other
                        // character is escaped. A name of A B.JPG gives URL_BASE2 +
                        // /sda1/DCIM/100PHOTO/A%20B.JPG.
                        item.setPath(Utils.URL_BASE2 + "/sda1/DCIM/100PHOTO/" + item.getName().replace(" ", "%20"));
                        item.setName(item.getName());
                        item.setDownload_time(currentTime);
                        // The thumbnail URL is the file URL with .thu appended, so it must be set
                        // after the path.
                        item.setThumnail(item.getPath() + ".thu");
                        item.setCheckState(false);
                        item.setTime(item.getTime());
                    }

                } catch (ParserConfigurationException e) {
                    Log.i("myDebug", "----getAirScanpleImage==4444");
                    e.printStackTrace();
                } catch (SAXException e) {
                    Log.i("myDebug", "----getAirScanpleImage==5555");
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.i("myDebug", "----getAirScanpleImage==666");
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    Log.i("myDebug", "----getAirScanpleImage==7777");
                    e.printStackTrace();
                } finally {
                    // Because of the finally block, once parsing starts the caller gets onSuccess
                    // and never onFailure, even after an error; onFailure comes only from a failed
                    // request.
                    callback.onSuccess(list);
                }


            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                callback.onFailure(content);
            }
        });
    }

    /////////////取得Doc Mode中的Scanple檔//////////////////////////////

    public static void getAirScanpleDocument(final String url, final GetScanpleFileListCallback callback) {
        // Same flow as the photo listing, but for the document folder: paths carry two slashes
        // after URL_BASE2, no download time is set, and a NullPointerException is not caught,
        // although finally still delivers the list.
        client.get(url, new HeldResponseHandler() {

            @Override
            public void onSuccess(String response) {

                ArrayList<ScanpleFile> list = new ArrayList<ScanpleFile>();
                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser saxParser = factory.newSAXParser();

                    ScanpleSAXParser handler = new ScanpleSAXParser();
                    InputStream stream = new ByteArrayInputStream(response.getBytes("UTF-8"));           // define InputStream with byte array of xml file

                    saxParser.parse(stream, handler);
                    list = handler.getList();

                    Iterator<ScanpleFile> iter = list.iterator();

                    while (iter.hasNext()) {
                        ScanpleFile item = iter.next();
                        Log.i("myDebug", "----item.setPath==" + Utils.URL_BASE2 + "//sda1/DCIM/200DOC/" + item.getName().replace(" ", "%20"));
                        item.setPath(Utils.URL_BASE2 + "//sda1/DCIM/200DOC/" + item.getName().replace(" ", "%20"));
                        item.setName(item.getName());
                        item.setThumnail(item.getPath() + ".thu");
                        item.setCheckState(false);
                        item.setTime(item.getTime());
                    }


                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    callback.onSuccess(list);
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                callback.onFailure(content);
            }
        });
    }

    //////////取得shoot mode的Local Scanple檔/////////////////////////

    public static void getLocalScanpleImage(String[] folderPaths, GetScanpleFileListCallback callback) {
        ArrayList<ScanpleFile> list = new ArrayList<ScanpleFile>();
        // Storage state is read once. If it is neither mounted nor mounted read-only, every folder
        // is skipped and an empty list is still reported as success.
        String storageState = Environment.getExternalStorageState();

        int f = 0;
        while (f < folderPaths.length) {
            File folder = new File(folderPaths[f]);
            // Only the last path level is created; the result of mkdir is not checked.
            if (!folder.exists())
                folder.mkdir();

            if (storageState.equals(Environment.MEDIA_MOUNTED) || storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                File[] files = folder.listFiles(new FilenameFilter() {
                    String extensions[] = new String[]{".jpg", ".JPG"};

                    @Override
                    public boolean accept(File dir, String filename) {
                        for (int j = 0; j < extensions.length; j++) {
                            // This is a substring test, so a name such as a.jpg.bak passes too,
                            // while mixed case such as .Jpg does not.
                            if (filename.indexOf(extensions[j]) != -1)
                                return true;
                        }
                        return false;
                    }
                });
                // A folder that is missing and cannot be made can't be listed
                if (files == null) {
                    // The failure reports the folder path and ends the whole call, dropping any
                    // files already gathered from earlier folders.
                    callback.onFailure(folderPaths[f]);
                    return;
                }

                int i = 0;
                while (i < files.length) {
                    ScanpleFile scanpleFile = new ScanpleFile();
                    scanpleFile.setPath(files[i].getAbsolutePath());
                    scanpleFile.setName(files[i].getName());
                    scanpleFile.setThumnail(files[i].getAbsolutePath());
                    scanpleFile.setSize(files[i].length());
                    scanpleFile.setCheckState(false);
                    // An EXIF date has the form YYYY:MM:DD hh:mm:ss; with the colons removed, its
                    // first eight characters give YYYYMMDD as an int.
                    String time = getDateTime(files[i].getAbsolutePath());

                    // An empty date, meaning there is no EXIF date or it could not be read, takes
                    // the fixed fallback 20130101, so such photos sort as that day.
                    if (time.length() >= 8) {
                        scanpleFile.setTime(Integer.parseInt(time.replaceAll(":", "").substring(0, 8)));
                    } else {
                        scanpleFile.setTime(20130101);
                    }

                    list.add(scanpleFile);
                    i++;
                }
            }
            f++;
        }
        callback.onSuccess(list);
    }

    //////////取得Doc mode中的Local Scanple檔/////////////////////////

    public static void getLocalScanpleDocument(String[] folderPaths, GetScanpleFileListCallback callback) {
        ArrayList<ScanpleFile> list = new ArrayList<ScanpleFile>();
        String storageState = Environment.getExternalStorageState();

        int f = 0;
        while (f < folderPaths.length) {
            File folder = new File(folderPaths[f]);
            if (!folder.exists())
                folder.mkdir();

            if (storageState.equals(Environment.MEDIA_MOUNTED) || storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                File[] files = folder.listFiles(new FilenameFilter() {
                    // Same substring match as the photo filter, here for .pdf or .PDF anywhere in
                    // the name.
                    String extensions[] = new String[]{".pdf", ".PDF"};

                    @Override
                    public boolean accept(File dir, String filename) {
                        for (int j = 0; j < extensions.length; j++) {
                            if (filename.indexOf(extensions[j]) != -1)
                                return true;
                        }
                        return false;
                    }
                });
                // A folder that is missing and cannot be made can't be listed
                if (files == null) {
                    callback.onFailure(folderPaths[f]);
                    return;
                }

                int i = 0;
                while (i < files.length) {
                    ScanpleFile scanpleFile = new ScanpleFile();
                    scanpleFile.setPath(files[i].getAbsolutePath());
                    scanpleFile.setName(files[i].getName());
                    scanpleFile.setCheckState(false);
                    // PDFs take their date from the last-modified time, as a yyyyMMdd int, so they
                    // sort on the same scale as photo EXIF dates.
                    scanpleFile.setTime(ScanpleHelper.convertToReadableTime(files[i].lastModified()));
                    scanpleFile.setSize(files[i].length());
                    scanpleFile.setThumnail(files[i].getAbsolutePath());
                    list.add(scanpleFile);
                    i++;
                }
            }
            f++;
        }
        callback.onSuccess(list);
    }

    /**
     * Check if there is any connectivity
     */

    public static boolean checkConnection(Context context) {

        // When there is no active network, or the network is neither connected nor connecting, a
        // long toast is shown as a side effect before false is returned.
        boolean isConnected = true;

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            Toast.makeText(context, "No network connection found.", Toast.LENGTH_LONG).show();
            isConnected = false;
        }

        return isConnected;
    }

    /**
     * 取的所有選取的路徑
     */

    public static ArrayList<String> getSelectedArray(List<ScanpleFile> list) {
        // Keeps list order; only checked entries contribute their path.
        ArrayList<String> selectedPaths = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCheckState()) {
                selectedPaths.add(list.get(i).getPath());
            }
        }
        return selectedPaths;
    }

    /**
     * 取的所有選取的檔案
     */

    public static ArrayList<ScanpleFile> getSelectedScanpleFile(ArrayList<ScanpleFile> list) {
        // The result holds the same ScanpleFile objects as the input, in the same order.
        ArrayList<ScanpleFile> selectedFiles = new ArrayList<ScanpleFile>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCheckState()) {
                selectedFiles.add(list.get(i));
            }
        }
        return selectedFiles;
    }

    /**
     * 去除所有選取路徑
     */

    public static void clearSelected(List<ScanpleFile> list) {
        // A null list is ignored.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setCheckState(false);
            }
        }
    }
    /**
     * 刪除選取的路勁
     */
    public void deleteLocalFiles(List<String> path) {
        // An instance method, unlike its neighbours. The result of delete is ignored, so a path
        // that cannot be removed is skipped silently.
        for (int i = 0; i < path.size(); i++) {
            File deletedfile = new File(path.get(i));
            deletedfile.delete();
        }
    }


    //////////////取的圖片的日期時間////////////////////////////////////

    public static String getDateTime(String path) {
        // Empty when the EXIF block can't be read, as when it has no date
        String date = "";
        // An IOException is printed and leaves the empty string, which callers treat like a
        // missing date.
        try {
            date = getExifTag(new ExifInterface(path), ExifInterface.TAG_DATETIME);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return date;
    }

    private static String getExifTag(ExifInterface exif, String tag) {
        // An absent tag becomes an empty string, so callers test its length instead of checking
        // for null.
        String attribute = exif.getAttribute(tag);
        return (null != attribute ? attribute : "");
    }

    public List<String> getPathList(List<ScanpleFile> files) {
        List<String> pathList = new ArrayList<String>();
        // Takes every entry's path in order, whatever its check state.
        for (int i = 0; i < files.size(); i++) {
            pathList.add(files.get(i).getPath());
        }
        return pathList;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    ///////////////////排序////////////////////////////////////
    private static List<ScanpleFile> sortList;
    /**
     * Working list and size shared by sort, quicksort and exchange; each sort call overwrites
     * them, so two sorts must not run at the same time.
     */
    private static int sortSize;

    /**
     * Sorts the given list in place by ascending time, then returns a new list read backwards,
     * newest first: times 3, 7, 5 come back as 7, 5, 3. The caller's list is left in ascending
     * order. A null or empty list gives null, not an empty list.
     */
    public static List<ScanpleFile> sort(List<ScanpleFile> list) {

        List<ScanpleFile> sorted;
        if (list == null || list.size() == 0)
            sorted = null;
        else {
            sortList = list;
            sortSize = list.size();
            quicksort(0, sortSize - 1);
            sorted = new ArrayList<ScanpleFile>();
            for (int i = sortSize - 1; i >= 0; i--) {
                sorted.add(sortList.get(i));
            }
        }

        return sorted;
    }

    /**
     * Hoare-style partition on the range low..high of sortList, with inclusive bounds.
     */
    private static void quicksort(int low, int high) {
        int i = low, j = high;
        // Get the pivot element from the middle of the list
        int pivot = sortList.get(low + (high - low) / 2).getTime();

        // Divide into two lists
        while (i <= j) {
            // Both scans stop at elements equal to the pivot, so the pivot value keeps i and j
            // inside low..high, and equal times are swapped as well.
            while (sortList.get(i).getTime() < pivot) {
                i++;
            }
            while (sortList.get(j).getTime() > pivot) {
                j--;
            }
            // After a swap both indices move on; the loop ends once they cross, leaving low..j no
            // greater than the pivot and i..high no smaller.
            if (i <= j) {
                exchange(i, j);
                i++;
                j--;
            }
        }
        // Recursion
        if (low < j)
            quicksort(low, j);
        // Anything between j and i equals the pivot, so it is already placed and neither recursive
        // call covers it.
        if (i < high)
            quicksort(i, high);
    }

    private static void exchange(int i, int j) {
        ScanpleFile temp = sortList.get(i);
        sortList.set(i, sortList.get(j));
        sortList.set(j, temp);
    }

    //List<ScanpleFile> -> ScanpleFile[]
    public static ScanpleFile[] scanpleListToArray(List<ScanpleFile> list) {
        // The array is sized to the list, so toArray fills it rather than allocating another one.
        return list.toArray(new ScanpleFile[list.size()]);
    }

    /**
     * Concatenates every page of each PDF in list order into EDIT_FOLDER/name.pdf. Errors are only
     * printed, and nothing tells the caller whether the merge worked.
     */
    public static void mergePDF(List<String> list, String name) {
        try {
            String resultDocFile = Utils.EDIT_FOLDER + "/" + name + ".pdf";
            Document resultDoc = new Document();
            PdfCopy copy = new PdfCopy(resultDoc, new FileOutputStream(resultDocFile));
            resultDoc.open();
            for (int i = 0; i < list.size(); i++) {
                PdfReader reader = new PdfReader(list.get(i));
                // iText numbers pages from 1, so k runs from 1 to the page count inclusive.
                for (int k = 1; k <= reader.getNumberOfPages(); k++) {
                    PdfImportedPage page = copy.getImportedPage(reader, k);
                    copy.addPage(page);
                }
                // The reader's data for the copy is released before it is closed; the next PDF in
                // the list then gets a fresh reader.
                copy.freeReader(reader);
                reader.close();
            }
            resultDoc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each image becomes a one-page temporary PDF in EDIT_FOLDER named name plus its index, such
     * as scan0.pdf and scan1.pdf for name scan. These are merged into name.pdf by mergePDF and
     * then deleted.
     */
    public static void mergeImage(List<String> list, String name) {
        try {
            List<String> tempList = new ArrayList<String>();
            for (int i = 0; i < list.size(); i++) {
                String tempLocation = Utils.EDIT_FOLDER + "/" + name + i + ".pdf";
                Image image = Image.getInstance(list.get(i));
                // The page is exactly the image's size with zero margins, so scaleToFit keeps its
                // full size and absolute position 0,0 fills the page.
                Rectangle tempRec = new Rectangle(image.getWidth(), image.getHeight());
                Document tempdoc = new Document(tempRec);
                tempdoc.setMargins(0, 0, 0, 0);
                PdfWriter.getInstance(tempdoc, new FileOutputStream(tempLocation));
                tempdoc.open();
                image.scaleToFit(tempRec);
                image.setAbsolutePosition(0, 0);
                tempdoc.add(image);
                tempdoc.close();
                tempList.add(tempLocation);
            }
            // mergePDF handles its own errors, so the temporary files are deleted even when the
            // merge fails. An error while building one temporary page skips both the merge and the
            // deletion.
            mergePDF(tempList, name);


            for (int i = 0; i < tempList.size(); i++) {
                File file = new File(tempList.get(i));
                file.delete();
            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi gives 10 × 3 = 30 px.
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp.
        float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    /**
     * Reads the whole file into memory; the stream is closed in finally whether reading succeeds
     * or throws.
     */
    public static byte[] loadFile(String src) throws IOException {

        InputStream in = null;

        try {
            in = new FileInputStream(src);
            return readFully(in);
        } finally {
            if(in != null){
                in.close();
            }
        }
    }

    public static byte[] readFully(InputStream in) throws IOException {
        // Copies in 8 KB chunks until read returns -1, so the whole rest of the stream is held in
        // memory. Closing the stream is left to the caller.
        byte[] buffer = new byte[1024 * 8]; // 8k

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int count = 0;

        while (true) {
            count = in.read(buffer);
            if (count == -1)
                break;
            baos.write(buffer, 0, count);
        }

        return baos.toByteArray();
    }

    public static int convertToReadableTime(Long millis) {

        // Formats millis as a yyyyMMdd string in the default time zone and parses it as an int, so
        // later days give larger numbers. A null Long throws when unboxed.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        return Integer.parseInt(dateFormat.format(new Date(millis)));
    }

}
