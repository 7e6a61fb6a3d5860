package calranor.com.webserver;

import java.io.File;
import java.util.Map;

/**
 * Generic interface for WebServer plugin.
 */
public interface WebServerPlugin {
	/**
	 * Initialized the Web Server Plugin.
	 * @param args arguments configured for this plugin
	 */
	public void initialize( Map<String, String> args);

	/**
	 * Check if the plugin can serve the specified URI with the specified root directory
	 * @return returns true if the uri can be served by this plugin.
	 */
	public boolean canServeUri(String uri, File wwwRoot);

	/**
	 * Serves content. 
	 */
	public fi.iki.elonen.NanoHTTPD.Response serveFile(String uri,
			Map<String, String> header, File homeDir, String mimeType);

}
