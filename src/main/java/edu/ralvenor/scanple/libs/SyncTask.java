/*
 * Fetches an XML listing from a URL in the background, parses it with a SAX handler into
 * ScanpleFile records, and rewrites the path and thumbnail of each record. doInBackground only
 * starts the HTTP request. The response arrives later through the handler's onSuccess or onFailure
 * callback, so the task returns null at once and its result carries nothing. The helper and
 * lastImage fields are written from that callback rather than from doInBackground.
 */
package edu.ralvenor.scanple.libs;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import edu.ralvenor.scanple.database.DBHelper;
import edu.ralvenor.scanple.models.ScanpleFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class SyncTask extends AsyncTask<String, Integer, String> {
	
	private Context context;
	private String url;
	private DBHelper mHelper=null;
	private AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Index of the last parsed entry, computed as size minus one, so it is -1 when the listing has
	 * no entries.
	 */
	private int lastImage;//最後的圖像
	
	public SyncTask(String url,Context context){
		this.url = url;
		this.context = context;
	}
	@Override
	protected String doInBackground(String... params) {
		// The client is asynchronous, so this call returns before the response is parsed, and all
		// work on the list happens inside the callback.
		client.get(url, new AsyncHttpResponseHandler() {
		     @Override
		     public void onSuccess(String response) {
		    	 List<ScanpleFile> scanpleList = new ArrayList<ScanpleFile>();
					try{
					  SAXParserFactory spf = SAXParserFactory.newInstance();
					  SAXParser sp = spf.newSAXParser();
					  ScanpleSAXParser handler = new ScanpleSAXParser();
					  // The response string is encoded back to UTF-8 bytes because the SAX parser
					  // reads from a stream.
					  InputStream inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
					  sp.parse(inputStream,handler);
					  scanpleList = handler.getList(); 
					    lastImage=scanpleList.size()-1;
					    Iterator<ScanpleFile> iter = scanpleList.iterator();
					    int i=0;
					    while(iter.hasNext()){
					    	ScanpleFile item = iter.next();
					    	// Spaces are escaped as %20 so the path can be used in a URL, e.g. "/a
					    	// b.jpg" becomes "/a%20b.jpg" after the fixed host prefix is
					    	// prepended.
					    	item.setPath("http://10.10.100.1"+item.getPath().replace(" ", "%20"));
					    	item.setName(item.getName());
					    	// The thumbnail is derived from the already escaped path plus ".thu",
					    	// so this step must run after setPath.
					    	item.setThumnail(item.getPath()+".thu");
					    	openDB();
					    	i++;
					    }				  
					}
					catch (ParserConfigurationException e){
					  e.printStackTrace();
					}
					catch (SAXException e){
					  e.printStackTrace();
					}
					catch (IOException e){
					  e.printStackTrace();
					}finally{
						Log.i("DevAndroid", "finally");
					}
		     }
		     @Override
		     public void onFailure(Throwable e, String response) {
		    	 Log.e("DevAndroid", "" + response);
		          super.onFailure(e, response);
		     }
		});
		return null;
	}

	@Override
    protected void onPreExecute() {  		 
    }

    @Override
    protected void onCancelled() {  		  
    }
    
    private void openDB(){   
    	mHelper = new DBHelper(context);	
    }

}
