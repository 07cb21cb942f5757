package com.solleLio;

import android.net.Uri;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of a stream's server:
 * "current,status,peak,max,unique,bitrate,song title". The error detail is the stream URI; the
 * codes are -1 (not a status page), -2 (I/O error) and -3 (no status page: HTTP error or not http).
 */
public class ShoutcastMetadataTask extends ItemLoadingTask<String> {
	public ShoutcastMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected PlaylistData doInBackground(String... params) {
		errorDetail = params[0];
		Uri stream = Uri.parse(params[0]);
		if (!"http".equals(stream.getScheme()) && !"https".equals(stream.getScheme())) {
			errorCode = -3;
			return null;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
			// SHOUTcast serves the page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = -3;
				return null;
			}

			byte[] buffer = new byte[4096];
			int length = 0;
			int count;
			InputStream in = connection.getInputStream();
			while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) > 0) {
				length += count;
			}
			String[] fields = Html.fromHtml(new String(buffer, 0, length, "UTF-8")).toString().trim().split(",", 7);
			try {
				return new PlaylistData(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
						fields.length > 6 ? fields[6] : "");
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				errorCode = -1;
				return null;
			}
		} catch (IOException e) {
			errorCode = -2;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
