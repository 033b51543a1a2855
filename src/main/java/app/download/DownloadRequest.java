package app.download;

/**
 * Specifies a common way to describe a http download request which may need authorization.
 */
public interface DownloadRequest {

	public String getFilename();

	/**
	 * When true, getUsername and getPassword must return non-null values.
	 */
	public boolean needsAuth();

	public String getPassword();

	public String getUrl();

	public String getUsername();

}
