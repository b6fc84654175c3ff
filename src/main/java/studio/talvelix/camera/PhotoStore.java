/*
 * Keeps an in-memory list of photo file paths, shared through a lazily created single instance.
 * reload rebuilds the list from a folder under the public Pictures directory, named by a string
 * resource, and creates the folder if needed. The add methods append an entry. removeAt deletes
 * one and raises listChanged, which nothing here clears.
 */
package studio.talvelix.camera;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import studio.talvelix.NVApplication;
import studio.talvelix.R;

public class PhotoStore {
	private static PhotoStore instance = null;
	private ArrayList<String> photoPaths;
	public boolean listChanged = false;

	public static PhotoStore getInstance() {
		if (instance == null) {
			instance = new PhotoStore();
		}

		return instance;
	}

	public PhotoStore() {
		photoPaths = new ArrayList<>();
	}

	public void reload() {
		photoPaths.clear();

		final File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				NVApplication.getInstance().getString(R.string.folder_name));
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		// listFiles returns null when the folder can't be read, leaving the list empty. Entries
		// keep the order listFiles gives.
		final File[] files = storageDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				photoPaths.add(file.getAbsolutePath());
			}
		}
	}

	public void addFile(File file) {
		Log.d("PhotoStore", "uri = " + file.toString());
		photoPaths.add(file.toString());
	}

	public void addFileFromPath(File file) {
		Log.d("PhotoStore", "uri = " + file.getAbsolutePath());
		photoPaths.add(file.getAbsolutePath());
	}

	public void removeAt(int position) {
		listChanged = true;
		photoPaths.remove(position);
	}

	/**
	 * On an empty list getUri returns null before index -1 is ever used.
	 */
	public String getLastUri() {
		return getUri(photoPaths.size() - 1);
	}

	public String getUri(int position) {
		if (photoPaths.isEmpty()) {
			return null;
		}

		return "file:///" + photoPaths.get(position);
	}

	public String getPath(int position) {
		if (photoPaths.isEmpty()) {
			return null;
		}

		return photoPaths.get(position);
	}

	public int size() {
		return photoPaths.size();
	}
}
