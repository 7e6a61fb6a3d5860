package calranor.com.webserver;

/**
 * Generic interface for describing a WebServer plugin.
 */
public interface WebServerPluginInfo {

	/**
	 * The MIME types whose queries this plugin can handle. 
	 * @return an array of mimetypes handled by this plugin
	 */
	public String[] getMimeTypes();

	/**
	 * Returns the plugin for processing a specific mimetype 
	 */
	public WebServerPlugin getWebServerPlugin(final String mimeType);

	/**
	 * Returns an array of index files for a specific MIME type.
	 */
	public String[] getIndexFilesForMimeType(String mimeType);

}
