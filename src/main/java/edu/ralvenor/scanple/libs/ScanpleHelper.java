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

    private static AsyncHttpClient client = new AsyncHttpClient();

    // loopj 1.4.4 keeps a response handler only weakly while its reply waits for the main thread,
    // and a collected handler never calls back: each one is held here until it has finished.
    private static final Set<AsyncHttpResponseHandler> running = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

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

    public static void getVerifyPassword(final ScannerCallback callback) {
        Log.i("hg", "-getVerifyPassword--client.get: " + Utils.URL_LOGIN_WEBPAGE2);
        client.get(Utils.URL_LOGIN_WEBPAGE2, new HeldResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                // The page holds the stored credentials, so its content is not logged
                Log.i("hg", "---content received");
                super.onSuccess(statusCode, headers, content);
                Pattern p = Pattern.compile("user=\"(.*?)\";\n\t+var pwd=\"(.*?)\";");
                Matcher m = p.matcher(content);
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
        client.get(Utils.URL_FIRMWARE, new HeldResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                super.onSuccess(statusCode, headers, content);
                Pattern p = Pattern.compile("\\n(.*?)</html>");
                Matcher m = p.matcher(content);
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

    public static void getAirScanpleImage(final String Url, final GetScanpleFileListCallback callback) {
        Log.i("myDebug", "----getAirScanpleImage==Url:" + Url);
        if (Utils.AUTHORIZED) {
            Log.i("myDebug", "----AUTHORIZED===22222");
        }

        client.get(Url, new HeldResponseHandler() {

            @Override
            public void onStart() {

                super.onStart();
            }

            @Override
            public void onSuccess(String response) {
                Log.i("myDebug", "----getAirScanpleImage==11111");
                int currentTime = Utils.getCurrentTimeInt();

                ArrayList<ScanpleFile> list = new ArrayList<ScanpleFile>();
                try {
                    Log.i("myDebug", "----getAirScanpleImage==222");
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser saxParser = factory.newSAXParser();

                    ScanpleSAXParser parseXml = new ScanpleSAXParser();
                    InputStream stream = new ByteArrayInputStream(response.getBytes("UTF-8"));           // define InputStream with byte array of xml file

                    Log.i("myDebug", "----getAirScanpleImage==3333");
                    saxParser.parse(stream, parseXml);
                    list = parseXml.getList();

                    Iterator<ScanpleFile> iter = list.iterator();

                    while (iter.hasNext()) {
                        ScanpleFile item = iter.next();
                        Log.i("myDebug", "----item.setPath==" + Utils.URL_BASE2 + "/sda1/DCIM/100PHOTO/" + item.getName().replace(" ", "%20"));
                        item.setPath(Utils.URL_BASE2 + "/sda1/DCIM/100PHOTO/" + item.getName().replace(" ", "%20"));
                        item.setName(item.getName());
                        item.setDownload_time(currentTime);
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

    public static void getAirScanpleDocument(final String Url, final GetScanpleFileListCallback callback) {
        client.get(Url, new HeldResponseHandler() {

            @Override
            public void onSuccess(String response) {

                ArrayList<ScanpleFile> list = new ArrayList<ScanpleFile>();
                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser saxParser = factory.newSAXParser();

                    ScanpleSAXParser parseXml = new ScanpleSAXParser();
                    InputStream stream = new ByteArrayInputStream(response.getBytes("UTF-8"));           // define InputStream with byte array of xml file

                    saxParser.parse(stream, parseXml);
                    list = parseXml.getList();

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

    public static void getLocalScanpleImage(String[] mStrPath, GetScanpleFileListCallback callback) {
        ArrayList<ScanpleFile> list = new ArrayList<ScanpleFile>();
        String sbUrl = Environment.getExternalStorageState();

        int f = 0;
        while (f < mStrPath.length) {
            File cashPath = new File(mStrPath[f]);
            if (!cashPath.exists())
                cashPath.mkdir();

            if (sbUrl.equals(Environment.MEDIA_MOUNTED) || sbUrl.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                File[] file = cashPath.listFiles(new FilenameFilter() {
                    String fileExtTemp[] = new String[]{".jpg", ".JPG"};

                    @Override
                    public boolean accept(File dir, String filename) {
                        for (int j = 0; j < fileExtTemp.length; j++) {
                            if (filename.indexOf(fileExtTemp[j]) != -1)
                                return true;
                        }
                        return false;
                    }
                });
                // A folder that is missing and cannot be made can't be listed
                if (file == null) {
                    callback.onFailure(mStrPath[f]);
                    return;
                }

                int i = 0;
                while (i < file.length) {
                    ScanpleFile mFile = new ScanpleFile();
                    mFile.setPath(file[i].getAbsolutePath());
                    mFile.setName(file[i].getName());
                    mFile.setThumnail(file[i].getAbsolutePath());
                    mFile.setSize(file[i].length());
                    mFile.setCheckState(false);
                    String time = getDateTime(file[i].getAbsolutePath());

                    if (time.length() >= 8) {
                        int tempTime = Integer.parseInt(time.replaceAll(":", "").substring(0, 8));
                        mFile.setTime(tempTime);
                    } else {
                        mFile.setTime(20130101);
                    }

                    list.add(mFile);
                    i++;
                }
            }
            f++;
        }
        callback.onSuccess(list);
    }

    //////////取得Doc mode中的Local Scanple檔/////////////////////////

    public static void getLocalScanpleDocument(String[] mStrPath, GetScanpleFileListCallback callback) {
        ArrayList<ScanpleFile> list = new ArrayList<ScanpleFile>();
        String sbUrl = Environment.getExternalStorageState();

        int f = 0;
        while (f < mStrPath.length) {
            File cashPath = new File(mStrPath[f]);
            if (!cashPath.exists())
                cashPath.mkdir();

            if (sbUrl.equals(Environment.MEDIA_MOUNTED) || sbUrl.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                File[] file = cashPath.listFiles(new FilenameFilter() {
                    String fileExtTemp[] = new String[]{".pdf", ".PDF"};

                    @Override
                    public boolean accept(File dir, String filename) {
                        for (int j = 0; j < fileExtTemp.length; j++) {
                            if (filename.indexOf(fileExtTemp[j]) != -1)
                                return true;
                        }
                        return false;
                    }
                });
                // A folder that is missing and cannot be made can't be listed
                if (file == null) {
                    callback.onFailure(mStrPath[f]);
                    return;
                }

                int i = 0;
                while (i < file.length) {
                    ScanpleFile mFile = new ScanpleFile();
                    mFile.setPath(file[i].getAbsolutePath());
                    mFile.setName(file[i].getName());
                    mFile.setCheckState(false);
                    mFile.setTime(ScanpleHelper.convertToReadableTime(file[i].lastModified()));
                    mFile.setSize(file[i].length());
                    mFile.setThumnail(file[i].getAbsolutePath());
                    list.add(mFile);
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
        ArrayList<String> SelectedPathArray = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCheckState()) {
                SelectedPathArray.add(list.get(i).getPath());
            }
        }
        return SelectedPathArray;
    }

    /**
     * 取的所有選取的檔案
     */

    public static ArrayList<ScanpleFile> getSelectedScanpleFile(ArrayList<ScanpleFile> list) {
        ArrayList<ScanpleFile> SelectedPathArray = new ArrayList<ScanpleFile>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCheckState()) {
                SelectedPathArray.add(list.get(i));
            }
        }
        return SelectedPathArray;
    }

    /**
     * 去除所有選取路徑
     */

    public static void clearSelected(List<ScanpleFile> list) {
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
        for (int i = 0; i < path.size(); i++) {
            File deletedfile = new File(path.get(i));
            deletedfile.delete();
        }
    }


    //////////////取的圖片的日期時間////////////////////////////////////

    public static String getDateTime(String file) {
        // Empty when the EXIF block can't be read, as when it has no date
        String date = "";
        try {
            ExifInterface exifInterface;
            exifInterface = new ExifInterface(file);
            String datetime = getExifTag(exifInterface, ExifInterface.TAG_DATETIME);
            date = datetime;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return date;
    }

    private static String getExifTag(ExifInterface exif, String tag) {
        String attribute = exif.getAttribute(tag);
        return (null != attribute ? attribute : "");
    }

    public List<String> getPathList(List<ScanpleFile> mfile) {
        List<String> pathList = new ArrayList<String>();
        for (int i = 0; i < mfile.size(); i++) {
            pathList.add(mfile.get(i).getPath());
        }
        return pathList;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    ///////////////////排序////////////////////////////////////
    private static List<ScanpleFile> file;
    private static int location;

    public static List<ScanpleFile> sort(List<ScanpleFile> list) {

        List<ScanpleFile> temp;
        if (list == null || list.size() == 0)
            temp = null;
        else {
            file = list;
            location = list.size();
            quicksort(0, location - 1);
            temp = new ArrayList<ScanpleFile>();
            for (int i = location - 1; i >= 0; i--) {
                temp.add(file.get(i));
            }
        }

        return temp;
    }

    private static void quicksort(int low, int high) {
        int i = low, j = high;
        // Get the pivot element from the middle of the list
        int pivot = file.get(low + (high - low) / 2).getTime();

        // Divide into two lists
        while (i <= j) {
            while (file.get(i).getTime() < pivot) {
                i++;
            }
            while (file.get(j).getTime() > pivot) {
                j--;
            }
            if (i <= j) {
                exchange(i, j);
                i++;
                j--;
            }
        }
        // Recursion
        if (low < j)
            quicksort(low, j);
        if (i < high)
            quicksort(i, high);
    }

    private static void exchange(int i, int j) {
        ScanpleFile temp = file.get(i);
        file.set(i, file.get(j));
        file.set(j, temp);
    }

    //List<ScanpleFile> -> ScanpleFile[]
    public static ScanpleFile[] scanpleListToArray(List<ScanpleFile> list) {
        return list.toArray(new ScanpleFile[list.size()]);
    }

    public static void mergePDF(List<String> list, String name) {
        try {
            String resultDocFile = Utils.EDIT_FOLDER + "/" + name + ".pdf";
            Document resultDoc = new Document();
            PdfCopy copy = new PdfCopy(resultDoc, new FileOutputStream(resultDocFile));
            resultDoc.open();
            for (int i = 0; i < list.size(); i++) {
                PdfReader tempReader = new PdfReader(list.get(i));
                for (int k = 1; k <= tempReader.getNumberOfPages(); k++) {
                    PdfImportedPage page = copy.getImportedPage(tempReader, k);
                    copy.addPage(page);
                }
                copy.freeReader(tempReader);
                tempReader.close();
            }
            resultDoc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void mergeImage(List<String> list, String name) {
        try {
            List<String> tempList = new ArrayList<String>();
            for (int i = 0; i < list.size(); i++) {
                String tempLocation = Utils.EDIT_FOLDER + "/" + name + i + ".pdf";
                Image image = Image.getInstance(list.get(i));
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
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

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

    public static int convertToReadableTime(Long val) {

        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        return Integer.parseInt(f.format(new Date(val)));
    }

}
