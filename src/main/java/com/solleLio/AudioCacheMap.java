package com.solleLio;

import android.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached tracks, keyed by source URI, least recently used first. Beyond its capacity the eldest
 * entry is dropped, and its file deleted if it was downloaded. Synchronized, because the services'
 * worker threads read and save it while the main thread changes it.
 */
public class AudioCacheMap {
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface DeleteListener {
		void onDeleted(String from, String path, boolean success);
	}

	public StatusCallback statusListener;
	public DeleteListener deleteListener;

	private final LinkedHashMap<String,CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
				if(size() <= capacity) {
					return false;
				}
				if(eldest.getValue().persistent) {
					String path = getCachePath() + "/" + eldest.getValue().fileName;
					boolean success = !new File(path).exists() || new File(path).delete();
					if(AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
					}
				}
				return true;
			}
		};
	}

	public synchronized boolean isTracked(String from) {
		return items.containsKey(from);
	}

	public synchronized boolean isCached(String from) {
		CacheItem item = items.get(from);
		return item != null && item.persistent;
	}

	public synchronized CacheItem getItem(String from) {
		CacheItem item = items.get(from);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String from) {
		return getItem(from).state;
	}

	public synchronized void setStatus(String from, CacheItem.CacheState state) {
		CacheItem item = obtain(from);
		if(item.state != state) {
			item.state = state;
			changed(from, item);
		}
	}

	public synchronized void setPersistent(String from, boolean persistent) {
		CacheItem item = obtain(from);
		if(item.persistent != persistent) {
			item.persistent = persistent;
			changed(from, item);
		}
	}

	public synchronized void setFileSize(String from, int bytes) {
		CacheItem item = obtain(from);
		if(item.fileSize != bytes) {
			item.fileSize = bytes;
			changed(from, item);
		}
	}

	public synchronized void setStatusAndSize(String from, int bytes, CacheItem.CacheState state) {
		CacheItem item = obtain(from);
		if(item.fileSize != bytes || item.state != state) {
			item.fileSize = bytes;
			item.state = state;
			changed(from, item);
		}
	}

	public synchronized void setRelativePath(String from, String relativePath) {
		CacheItem item = obtain(from);
		if(!item.fileName.equals(relativePath)) {
			item.fileName = relativePath;
			changed(from, item);
		}
	}

	public String getCachePath() {
		return CachePrefs.getCacheDirectory();
	}

	/**
	 * A name that keeps the URI's file name and extension, made unique by the URI's hash.
	 */
	public String generateRelativePath(String from) {
		return Integer.toHexString(from.hashCode()) + "_" + URLUtil.guessFileName(from, null, null);
	}

	public synchronized String getFilePath(String from) {
		String fileName = getFileName(from);
		return fileName.length() > 0 ? getCachePath() + "/" + fileName : "";
	}

	public synchronized String getFileName(String from) {
		return getItem(from).fileName;
	}

	/**
	 * Takes in the other map's entries this one lacks. For a key in both, this map's entry stays
	 * unless only the other one has a downloaded file.
	 */
	public void merge(AudioCacheMap other) {
		List<Map.Entry<String,CacheItem>> entries;
		synchronized(other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized(this) {
			for(Map.Entry<String,CacheItem> entry : entries) {
				CacheItem mine = items.get(entry.getKey());
				if(mine == null || (!mine.persistent && entry.getValue().persistent)) {
					items.put(entry.getKey(), entry.getValue());
					changed(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Writes the entries as JSON {"version":1,"items":[{key,fileName,fileSize,persistent,state}]}
	 * through an AtomicFile, so a failed write keeps the old file.
	 */
	public void save(File file) throws IOException {
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream out = atomicFile.startWrite();
		try {
			JSONArray array = new JSONArray();
			synchronized(this) {
				for(Map.Entry<String,CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
						.put("fileSize", item.fileSize).put("persistent", item.persistent).put("state", item.state.name()));
				}
			}
			out.write(new JSONObject().put("version", 1).put("items", array).toString().getBytes(StandardCharsets.UTF_8));
			atomicFile.finishWrite(out);
		}
		catch(IOException | JSONException e) {
			atomicFile.failWrite(out);
			throw new IOException("Unable to save " + file.getPath(), e);
		}
	}

	/**
	 * Reads a file written by save; throws FileNotFoundException when there is none. A download that
	 * was running when the file was saved comes back QUEUED.
	 */
	public static AudioCacheMap load(File file) throws IOException {
		byte[] bytes = new AtomicFile(file).readFully();
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try {
			JSONArray array = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONArray("items");
			for(int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.fileName = object.getString("fileName");
				item.fileSize = object.getInt("fileSize");
				item.persistent = object.getBoolean("persistent");
				item.state = CacheItem.CacheState.valueOf(object.getString("state"));
				if(item.state == CacheItem.CacheState.DOWNLOADING) {
					item.state = CacheItem.CacheState.QUEUED;
				}
				map.items.put(object.getString("key"), item);
			}
		}
		catch(JSONException | IllegalArgumentException e) {
			throw new IOException("Unable to read " + file.getPath(), e);
		}
		return map;
	}

	private CacheItem obtain(String from) {
		CacheItem item = items.get(from);
		if(item == null) {
			item = new CacheItem();
			items.put(from, item);
		}
		return item;
	}

	private void changed(String from, CacheItem item) {
		if(statusListener != null) {
			statusListener.onStatusChanged(from, item.state);
		}
	}
}
