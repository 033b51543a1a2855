package app.download;

/**
 * Callback interface for handling download requests result
 */
public interface DownloadListener {

	void onSuccess(String result);

	/**
	 * Gets an error key, a message or the filename, depending on the failure.
	 */
	void onError(String result);

}
