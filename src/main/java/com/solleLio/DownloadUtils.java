package com.solleLio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class DownloadUtils {
	/**
	 * setTotalBytes comes first (-1 when the server does not say), then onProgress after every
	 * getBufferSize() bytes and once at the end. onProgress returns true to cancel.
	 */
	public interface ProgressListener {
		int getBufferSize();

		void setTotalBytes(long totalBytes);

		boolean onProgress(long progressBytes);
	}

	/**
	 * Fetches uri into dest through dest + ".part", which is renamed only when the download is
	 * complete. A cancelled download leaves no file and returns normally; an HTTP error or a
	 * content type listed in unacceptableMimeTypes throws an IOException with a readable message.
	 */
	public static void download(String uri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		File part = new File(dest.getPath() + ".part");
		boolean done = false;

		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if(acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}

			int code = connection.getResponseCode();
			if(code >= 400) {
				throw new IOException("Download failed (HTTP " + code + "): " + uri);
			}

			String contentType = connection.getContentType();
			String mediaType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
			if(unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mediaType)) {
				throw new IOException("Not an audio file (" + mediaType + "): " + uri);
			}

			long step = 65536;
			if(listener != null) {
				listener.setTotalBytes(connection.getContentLength());
				step = listener.getBufferSize();
			}

			boolean cancelled = false;
			long bytes = 0;
			long nextProgress = step;
			byte[] buffer = new byte[8192];

			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				for(int count; !cancelled && (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					bytes += count;
					if(listener != null && bytes >= nextProgress) {
						nextProgress += step;
						cancelled = listener.onProgress(bytes);
					}
				}
			}

			if(!cancelled && listener != null) {
				cancelled = listener.onProgress(bytes);
			}

			if(!cancelled) {
				if(!part.renameTo(dest)) {
					throw new IOException("Unable to save " + dest.getPath());
				}
				done = true;
			}
		}
		finally {
			connection.disconnect();
			if(!done) {
				part.delete();
			}
		}
	}
}
