/*
 * Serves a slideshow page, its script, style and image assets, device-storage files and a small
 * JSON API over HTTP on port 8080 through NanoHTTPD. serve picks a branch by URI substrings in a
 * fixed order: asset extensions, then storage paths, then the page for any other non-/api URI,
 * then /api with query=all or query=change. The page fetches query=all once to build the gallery,
 * then polls query=change every 120 ms. setPosition changes the index that those polls report.
 */
package calranor.com.webserver.server;

import android.content.Context;

import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class ScanpleServer extends NanoHTTPD {

	public static final int PORT = 8080;
	/**
	 * volatile so a value set through setPosition on one thread is seen by the server threads
	 * answering query=change.
	 */
	private volatile int position;
	private ArrayList<ScanpleFile> list;
	private Context context;
	private int CATEGORY;
	private String ipAddress;

	/**
	 * CATEGORY 1 makes image URLs from each file's path; any other value builds them from
	 * Utils.EDIT_FOLDER plus the file name.
	 */
	public ScanpleServer(Context context, ArrayList<ScanpleFile> list,int position,int CATEGORY) throws IOException {
		super(PORT);
		this.position = position;
		this.context = context;
		this.list = list;
		this.CATEGORY = CATEGORY;
		// Looked up once, then built into every URL the page and the API return.
		ipAddress = getIP();
	}

	@Override
	public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parms,
			Map<String, String> files) {
		JSONArray scanpleList = new JSONArray();

		try {
			if (uri != null) {
				InputStream asset;
				// These checks use contains, so order matters: /mnt/sdcard/x.png matches the .png
				// branch and is opened from the assets, not from storage.
				if (uri.contains(".js")) {
					asset = context.getAssets().open(uri.substring(1));
					return new Response(Response.Status.OK, "application/javascript", asset);
				} else if (uri.contains(".css")) {
					asset = context.getAssets().open(uri.substring(1));
					return new Response(Response.Status.OK, "text/css", asset);
				} else if (uri.contains(".png")) {
					asset = context.getAssets().open(uri.substring(1));
					return new Response(Response.Status.OK, "image/png", asset);
				} else if(uri.contains("/mnt/sdcard") || uri.contains("/storage/emulated/")){
					final File requestedFile = new File(uri);
					// Canonical paths turn /mnt/sdcard/../../etc/hosts into a path outside both
					// roots, so it is refused, and the catch below handles the
					// FileNotFoundException.
					if (!isInStorageRoot(requestedFile)) {
						throw new FileNotFoundException(uri);
					}
					final InputStream fileStream = new FileInputStream(requestedFile);
					FileNameMap fileNameMap = URLConnection.getFileNameMap();
					// The type is looked up from the file extension in the JDK's file-name map.
					String mimeType = fileNameMap.getContentTypeFor(uri);
					final Response response = new Response(Response.Status.OK, mimeType, fileStream);
					Random rnd = new Random();
					// Each response gets a new random hex ETag.
					String etag = Integer.toHexString(rnd.nextInt());
					response.addHeader("ETag",etag);
					response.addHeader("Connection","Keep-alive");
					return response;
				} else if(!uri.contains("/api")) {
					// Slideshow page that loads the image list and polls for the current position
					final String page = "<html>" +
							"<head>" +
							"<title>Scanple</title>" + 
							"<style>" +
							"#galleria{ width: 100%; height: 100%; background: #000 }" +
							"</style>" +
							"<script src='jquery.min.js'></script>" +
							"<script src='galleria.min.js'></script>" +
							"<script type='text/javascript'>" +  
							"Galleria.loadTheme('galleria.classic.min.js');" +
							"</script>" + 
							"</head>" +
							"<body>" +
							"<div id='galleria'></div>" +
							"<script>" +
							"var tmp;" +
							"var flag = true;" +
							"$.getJSON('http://"+ ipAddress + ":" + PORT + "/api?query=all',function(data){" +
							"Galleria.run('#galleria', {" +
							"responsive:true," +
							"debug:false," +
							"thumbnails:false," +
							"dataSource:data" +
							"});" +
							"});" +
							"setInterval(function(){" +
							"$.ajax({ url:'http://"+ ipAddress + ":" + PORT + "/api?query=change', success: function(data){" +
							"if(flag){flag = false;}"+
							"else{Galleria.ready(function(){" +
							"if(data.position != tmp){" +
							"this.show(data.position);" +
							"tmp = data.position;" +
							"}"+
							"});" +
							"}" +
							"}, dataType: 'json'});" +
							"}, 120);" +
							"</script>" +
							"</body>" +
							"</html>";
					// The page's script ignores the first poll result, then calls show only when
					// the polled position differs from the last one shown.
					return new Response(page);
				} else if(uri.contains("/api")){
					if("all".equals(parms.get("query"))){
						if(CATEGORY == 1){
							for (int i = 0; i < list.size(); i++) {
								JSONObject obj = new JSONObject();
								try {
									obj.put("image", "http://" + ipAddress + ":" + PORT + list.get(i).getPath());
									obj.put("title", list.get(i).getName());
									// Integer division, so 2047 bytes shows as 1KB.
									obj.put("description", (list.get(i).getSize()/1024L) + "KB");
									// The JSON index matches the list index, which is the number
									// that position refers to in the page's show call.
									scanpleList.put(i,obj);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} else {
							for (int i = 0; i < list.size(); i++) {
								JSONObject obj = new JSONObject();
								try {
									obj.put("image", "http://" + ipAddress + ":" + PORT + Utils.EDIT_FOLDER + "/" + list.get(i).getName());
									obj.put("title", list.get(i).getName());
									obj.put("description", (list.get(i).getSize()/1024L) + "KB");
									scanpleList.put(i,obj);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						return new Response(scanpleList.toString());
					}else if("change".equals(parms.get("query"))){
						JSONObject obj = new JSONObject();
						try {
							obj.put("position", position);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return new Response(obj.toString());
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null URI, an /api request with no known query, or a caught IOException all end here.
		return null;
	}

	public void setPosition(int position){
		this.position = position;
	}

	/**
	 * The separator is added so /mnt/sdcardX/a does not pass as being under /mnt/sdcard.
	 */
	private static boolean isInStorageRoot(File file) throws IOException {
		String path = file.getCanonicalPath();
		for (String root : new String[] { "/mnt/sdcard", "/storage/emulated" }) {
			String base = new File(root).getCanonicalPath();
			if (path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first non-loopback IPv4 address of a wlan interface, or null.
	 */
	public String getIP(){
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				// Only interfaces whose name contains wlan are scanned, in enumeration order.
				if(intf.getName().contains("wlan")){
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						// A 4-byte address is IPv4; IPv6 addresses are 16 bytes and are passed
						// over.
						if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
		}
		// Reached both when no address matches and after a SocketException, which is swallowed.
		return null;
	}	
}
