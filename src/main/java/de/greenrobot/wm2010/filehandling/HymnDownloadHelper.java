/*
 * Downloads hymn mp3 files over HTTP. A country's url is looked up in a remote XML index by
 * matching its mp3 identifier against each hymne element's country attribute. downloadFile streams
 * a url into a local file and reports progress to the DownloadListener. It keeps the file only if
 * the whole declared length arrived without a cancel.
 */
package de.greenrobot.wm2010.filehandling;

import de.greenrobot.MyLog;
import de.greenrobot.net.SharedHttpClient;
import de.greenrobot.net.XmlHttpRequest;
import de.greenrobot.wm2010.model.Country;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HymnDownloadHelper {
	private final DownloadListener downloadListener;
	/**
	 * Set by cancelDownload and checked before each read in downloadFile; it is never reset, so
	 * later downloads through the same helper also stop at once.
	 */
	private boolean canceled;

	public HymnDownloadHelper(DownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}

	public static String getHymneUrlForCountry(Country country) {
		return getHymneUrlForCountry(country.getMp3Identifier());
	}

	/**
	 * Returns null when no element matches or when fetching or parsing the index throws; the
	 * exception is logged, not rethrown.
	 */
	private static String getHymneUrlForCountry(String countryKuerzel) {
		String url = null;
		try {
			String baseUrl = "http://files.example/hosting/hymnes/hymnes.xml";
			XmlHttpRequest xmlHttpRequest = new XmlHttpRequest(baseUrl);
			NodeList hymnes = xmlHttpRequest.execute().getElementsByTagName("hymne");
			Node hymne = hymnes.item(0);
			for (int i = 0; i <= hymnes.getLength(); i++) {
				String toCheck = hymne.getAttributes()
						.getNamedItem("country").getNodeValue();
				if (toCheck != null && toCheck.equals(countryKuerzel)) {
					url = hymne.getAttributes().getNamedItem(
							"url").getNodeValue();
					break;
				}
				hymne = hymnes.item(i);
			}
		} catch (Exception e) {
			MyLog.e(
					"Exception while parsing remote file hymnes.xml. Could not access server.",
					e);
		}
		return url;
	}

	public void cancelDownload() {
		canceled = true;
	}

	public boolean downloadFile(String url, File outputFile) {
		if (url != null && outputFile != null) {
			// The target is removed before the request, so an older copy never survives a new
			// attempt.
			outputFile.delete();

			try {
				// download the file
				HttpUriRequest request = new HttpGet(url);

				MyLog.d("Starting download...");
				HttpClient httpClient = SharedHttpClient.get();
				HttpResponse httpResponse = httpClient.execute(request);
				// A non-200 status returns false here, before any file is created.
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					return false;
				byte[] data = new byte[2 * 1024];
				InputStream inputStream = httpResponse.getEntity().getContent();
				// HttpEntity reports -1 when the length is unknown; total can never equal -1, so
				// such a download counts as failed and is deleted.
				long completeFileSize = httpResponse.getEntity().getContentLength();
				downloadListener.onDownloadStarted(httpResponse.getEntity().getContentLength());
				try {
					// open and init the stream
					OutputStream outputStream = new FileOutputStream(outputFile);
					try {
						int total = 0;
						int newDownload;
						// The cancel flag is checked before each read of up to 2048 bytes, so a
						// cancel takes effect within one chunk.
						while (!canceled && (newDownload = inputStream.read(data)) != -1) {
							total += newDownload;
							outputStream.write(data, 0, newDownload);
							downloadListener.onDownloadUpdate(total);
						}

						// Success needs the byte count to match the declared length, e.g. 2048 +
						// 2048 + 904 = 5000 for a content length of 5000; a short or canceled
						// transfer falls through to deletion.
						if (!canceled && total == completeFileSize) {
							MyLog.d("Successfully downloaded " + outputFile.getName());
							return true;
						}
					} finally {
						outputStream.close();
					}
				} finally {
					inputStream.close();
				}
			} catch (IOException e) {
				MyLog.d("Error while streaming", e);
			}
		}
		// Reached on a null url, a short or canceled transfer, or an IOException; any partial file
		// is removed.
		if (outputFile != null) {
			boolean deletionResult = outputFile.delete();
			MyLog.d("Hymn deleted after failure: " + deletionResult);
		}
		return false;

	}
}
