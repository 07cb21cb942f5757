package com.solleLio;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a current index. Positions and getItem follow the display order; in
 * SHUFFLE mode next and previous follow a separate play order made by shuffle(). One instance is
 * shared by a screen, AudioService and a manager's worker thread, so index and order access is
 * synchronized.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }
	public enum PlaylistSource { AUTOMATIC, USER }
	public enum PlaylistAdvanceType { MANUAL, AUTOMATIC }

	public String id;
	public String name;
	/** Asset items open as folder + "/" + uri. */
	public String folder;
	public String ownerClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public String description;
	public String author;
	public String category;
	public String image;

	private final List<AudioItem> items;
	/** The play order in SHUFFLE mode: indices into items. */
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** True when some entry of the arrays is a podcast feed, which only a manager can expand. */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		String[] types = context.getResources().getStringArray(typesId);
		String[] files = context.getResources().getStringArray(filesId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (isFeed(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Nothing to check: callers run it before comparing lists, and it has no effect. */
	public static void checkState() {
	}

	private static boolean isFeed(String type) {
		return "podcast".equalsIgnoreCase(type.trim());
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public synchronized AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	/** Ignores indices other than -1 (none) and valid ones. */
	public synchronized void setCurrentIndex(int index) {
		if (index >= -1 && index < items.size()) {
			currentIndex = index;
		}
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public synchronized boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** By identity; indexOfUri finds an equal track. */
	public synchronized int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public synchronized int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same logical list: equal ids. */
	public boolean matches(Playlist o) {
		return o != null && id != null && id.equals(o.id);
	}

	public boolean isSameObject(Playlist o) {
		return this == o;
	}

	/** True when both lists play the same tracks in the same order. */
	public synchronized boolean hasSameOrder(Playlist o) {
		if (o == this) {
			return true;
		}
		if (o == null || o.items.size() != items.size()) {
			return false;
		}
		for (int pos = 0; pos < items.size(); pos++) {
			if (!items.get(indexAt(pos)).matches(o.items.get(o.indexAt(pos)))) {
				return false;
			}
		}
		return true;
	}

	/** Makes a new play order; the display order stays. */
	public synchronized void shuffle() {
		Collections.shuffle(order);
	}

	/**
	 * Moves to the next track of the play order. An automatic advance stays on the track under
	 * ONE_TRACK, and at the end wraps only under ALL_TRACKS: under OFF it returns false and the
	 * index stays. A manual advance always wraps.
	 */
	public synchronized boolean next(PlaylistAdvanceType type) {
		if (items.isEmpty()) {
			return false;
		}
		boolean automatic = type == PlaylistAdvanceType.AUTOMATIC;
		if (automatic && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		int pos = positionOf(currentIndex) + 1;
		if (pos >= items.size()) {
			if (automatic && repeatMode == RepeatMode.OFF) {
				return false;
			}
			pos = 0;
		}
		currentIndex = indexAt(pos);
		return true;
	}

	/** Moves to the previous track of the play order, wrapping at the start. */
	public synchronized boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int pos = positionOf(currentIndex) - 1;
		currentIndex = indexAt(pos < 0 ? items.size() - 1 : pos);
		return true;
	}

	private int indexAt(int pos) {
		return playlistMode == PlaylistMode.SHUFFLE ? order.get(pos) : pos;
	}

	private int positionOf(int index) {
		return playlistMode == PlaylistMode.SHUFFLE ? order.indexOf(index) : index;
	}

	/**
	 * Builds a playlist from the track arrays (fromResources, on any thread, no I/O) or expands
	 * them on a manager's worker thread (expand), fetching podcast feeds. cancel() may come from
	 * another thread.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String category;
		public String image;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the plain entries of the four arrays; podcast entries are skipped. */
		public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesId);
			String[] titles = resources.getStringArray(titlesId);
			String[] descriptions = resources.getStringArray(descriptionsId);
			String[] types = resources.getStringArray(typesId);
			for (int i = 0; i < files.length; i++) {
				if (!isFeed(types[i])) {
					items.add(new AudioItem(files[i], text(titles, i), text(descriptions, i), typeOf(types[i])));
				}
			}
			return this;
		}

		/**
		 * Adds every entry; a podcast entry becomes one URL item per feed item with an enclosure.
		 * A feed that cannot be read fails the whole expansion (build() then returns null).
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			pending = false;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (isFeed(types[i])) {
						readFeed(files[i], text(titles, i), text(descriptions, i));
					} else {
						items.add(new AudioItem(files[i], text(titles, i), text(descriptions, i), typeOf(types[i])));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				items.clear();
			} finally {
				running = false;
			}
			return this;
		}

		/** Null after an expansion that was cancelled or gave no tracks. */
		public Playlist build() {
			if (!pending && (cancelled || items.isEmpty())) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.folder = id;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.image = image;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Reads an RSS feed: each item's enclosure url, with its title and description. */
		private void readFeed(String url, String title, String description) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				String itemTitle = title;
				String itemDescription = description;
				String enclosure = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						itemTitle = title;
						itemDescription = description;
						enclosure = null;
					} else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
						itemTitle = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
						itemDescription = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
						enclosure = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag) && enclosure != null) {
						items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.SourceType.URL));
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		private static String text(String[] texts, int i) {
			return i < texts.length ? texts[i] : "";
		}

		private static AudioItem.SourceType typeOf(String type) {
			switch (type.trim().toLowerCase(Locale.US)) {
				case "file":
					return AudioItem.SourceType.FILE;
				case "url":
					return AudioItem.SourceType.URL;
				case "stream":
					return AudioItem.SourceType.LIVE_STREAM;
				default:
					return AudioItem.SourceType.ASSET;
			}
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files dir, with the time it was saved. A
	 * missing file throws FileNotFoundException; a file that does not parse sets hasError().
	 */
	public static class PlaylistStore {
		public enum LoaderCancelReason { NONE, CANCELLED }

		public volatile LoaderCancelReason cancelReason = LoaderCancelReason.NONE;
		/** When the file was saved, in epoch ms. */
		public long timestamp;
		private Playlist playlist;
		private volatile boolean pending = true;
		private volatile boolean running;
		private boolean error;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			running = true;
			pending = false;
			try {
				if (isCancelled()) {
					return;
				}
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.optLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
			} catch (JSONException | IllegalArgumentException e) {
				error = true;
			} finally {
				running = false;
			}
		}

		public void save(Context context, String filename) throws IOException {
			running = true;
			pending = false;
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				synchronized (playlist) {
					json.put("playlist", toJson(playlist));
				}
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		/** The loaded playlist, or null. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean hasError() {
			return error;
		}

		public boolean isCancelled() {
			return cancelReason == LoaderCancelReason.CANCELLED;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
						.put("title", item.title).put("description", item.description)
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			return new JSONObject().put("id", playlist.id).put("name", playlist.name)
					.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
					.put("source", playlist.source.name()).put("playlistMode", playlist.playlistMode.name())
					.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
					.put("order", new JSONArray(playlist.order))
					.put("description", playlist.description).put("author", playlist.author)
					.put("category", playlist.category).put("image", playlist.image)
					.put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
						AudioItem.SourceType.valueOf(o.getString("type")));
				item.artist = o.optString("artist");
				item.album = o.optString("album");
				item.year = o.optString("year");
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = json.optString("id", null);
			playlist.name = json.optString("name", null);
			playlist.folder = json.optString("folder", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.source = PlaylistSource.valueOf(json.getString("source"));
			playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.setCurrentIndex(json.optInt("currentIndex", playlist.currentIndex));
			JSONArray order = json.getJSONArray("order");
			for (int i = 0; i < order.length() && i < items.size(); i++) {
				playlist.order.set(i, order.getInt(i));
			}
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.category = json.optString("category", null);
			playlist.image = json.optString("image", null);
			return playlist;
		}
	}
}
