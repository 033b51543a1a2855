/*
 * Holds one download's URL and target filename as plain values; username and password start null
 * and are set only through setCredentials, which is also the only way needsAuth can return true.
 */
package app.download;

/**
 *  A concrete implementation of {@link DownloadRequest}
 */
public class DownloadRequestImpl implements DownloadRequest {

	private String filename;
	private boolean authRequired;
	private String password;
	private String url;
	private String username;


	public DownloadRequestImpl(String url, String filename){
		this.url = url;
		this.filename = filename;
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public boolean needsAuth() {
		return authRequired;
	}

	@Override
	public String getPassword() {
		return password;
	}

	/**
	 * Once this is called, authRequired stays true, because no method resets it.
	 */
	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
		authRequired = true;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getUsername() {
		return username;
	}
}
