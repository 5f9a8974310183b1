package com.zf;

import android.app.Activity;
import android.content.res.AssetManager;

import com.zf.utils.DebugLog;
import com.zf3.core.GameContext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ZResourceLoader {
	public static final String TAG = "ZResourceLoader"; 

	final static String internal = "internal://";
	final static String external = "external://";
	static final String assets = "assets://";
	static final String absolute = "/";

	private Activity m_activity = GameContext.getInstance().getActivity();
	private AssetManager m_assetManager = m_activity.getAssets();

	/**
	 * The internal scheme is checked first, then "/", and anything else goes to assets. A failed
	 * internal open is logged and gives null; other failures are rethrown unchecked. replace
	 * strips every occurrence of the prefix, not only the leading one.
	 */
	private static InputStream getInputStream(Activity activity, AssetManager assetManager, String filename) {
		try {
			InputStream is = null;
			if (filename.startsWith(internal)) {
				filename = filename.replace(internal, "");
				File f = new File(activity.getFilesDir(), filename);
				try {
					is = new FileInputStream(f);
				} catch (Exception e) {
					DebugLog.warn(TAG, e.getMessage());
				}
			} else if (filename.startsWith(absolute)) {
				is = new FileInputStream(new File(filename));
			} else {
				if (filename.startsWith(assets)) {
					filename = filename.replace(assets, "");
				}
				is = assetManager.open(filename);
			}
			return is;
		} catch (Throwable _t) {
			throw rethrowUnchecked(_t);
		}
	}

	/**
	 * Null-tolerant close; an IOException on close is printed, not thrown.
	 */
	private static void quietlyClose(Closeable stream) {
		if (stream != null)
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Returns the whole contents, or null on any Exception. A missing internal file gives a null
	 * stream, whose use throws and so also ends in null.
	 */
	public byte[] loadData(String filename) {
		try {
			InputStream is = null;
			try {
				is = getInputStream(m_activity, m_assetManager, filename);

				// available() and one read may give less than the whole stream, so it is read to its end.
				ByteArrayOutputStream data = new ByteArrayOutputStream(is.available());
				byte[] buffer = new byte[8192];
				for (int read; (read = is.read(buffer)) != -1;)
					data.write(buffer, 0, read);
				return data.toByteArray();
			} catch (Exception e) {
				DebugLog.info(TAG, "Can't load data: " + filename);
				e.printStackTrace();
				return null;
			} finally {
				quietlyClose(is);
			}
		} catch (Throwable _t) {
			throw rethrowUnchecked(_t);
		}

	}

	public void saveData(byte[] data, String filename) {
		BufferedOutputStream out = null;

		try {
			if (filename.startsWith(internal) || filename.startsWith(external)) {
				boolean isInternal = filename.startsWith(ZResourceLoader.internal);
				if (isInternal)
					filename = filename.replace(ZResourceLoader.internal, "");
				else
					filename = filename.replace(ZResourceLoader.external, "");

				// With no slash, folders is "" and name is the whole path, so the file lands
				// directly in the base directory.
				int slash = filename.lastIndexOf('/');
				String folders = slash < 0 ? "" : filename.substring(0, slash);
				String name = filename.substring(slash + 1);

				File filesDir = isInternal ? m_activity.getFilesDir() : m_activity.getExternalFilesDir(null);
				File dir = new File(filesDir, folders);
				dir.mkdirs();
				File file = new File(dir, name);

				out = new BufferedOutputStream(new FileOutputStream(file));
			} else if (filename.startsWith(absolute)) {
				out = new BufferedOutputStream(new FileOutputStream(new File(filename)));
			} else {
				DebugLog.info(TAG, "No rule for writing");
			}

			out.write(data);
			// The explicit close flushes the buffer inside the try, so flush errors are logged
			// here; the finally close is then a repeat.
			out.close();
		} catch (Exception e) {
			DebugLog.info(TAG, "Can't save data: " + filename);
			e.printStackTrace();
		} finally {
			quietlyClose(out);
		}
	}

	/**
	 * Only internal and absolute paths are checked; any other path reports true without looking.
	 */
	public boolean isFileExists(String filename) {
		boolean result = true;
		if (filename.startsWith(internal)) {
			filename = filename.replace(ZResourceLoader.internal, "");
			File f = new File(m_activity.getFilesDir(), filename);
			result = f.exists();
		} else if (filename.startsWith(absolute)) {
			return new File(filename).exists();
		}
		return result;
	}

	public void createFolder(String filename) {
		if (filename.startsWith(internal)) {
			filename = filename.replace(ZResourceLoader.internal, "");
			new File(m_activity.getFilesDir(), filename).mkdirs();
		} else if (filename.startsWith(absolute)) {
			new File(filename).mkdirs();
		} else {
			DebugLog.info(TAG, "Can't create anything in assets");
		}
	}

	/**
	 * Only internal folders are listed. Returns bare names in listFiles order, and null rather
	 * than an empty array when nothing matches.
	 */
	public String[] getFiles(String folder, String prefix, String suffix) {
		ArrayList<String> files = new ArrayList<String>();
		if (folder.startsWith(internal)) {
			folder = folder.replace(ZResourceLoader.internal, "");

			File dir = new File(m_activity.getFilesDir(), folder);
			File[] list = dir.listFiles();
			if (list != null) {
				for (File f : list) {
					String filename = f.getName();
					if (filename.startsWith(prefix) && filename.endsWith(suffix)) {
						files.add(filename);
					}
				}
			}
		} else {
			DebugLog.info(TAG, "Folder not exists");
		}
		int size = files.size();
		return size == 0 ? null : files.toArray(new String[size]);
	}

	public void remove(String filename) {
		if (filename.startsWith(ZResourceLoader.internal)) {
			filename = filename.replace(ZResourceLoader.internal, "");
			new File(m_activity.getFilesDir(), filename).delete();
		} else if (filename.startsWith(absolute)) {
			new File(filename).delete();
		} else {
			DebugLog.info(TAG, "Can't remove anything from assets");
		}
	}

	/**
	 * Deletes only the folder's direct entries and then the folder. An internal path is first
	 * turned into a full files-directory path so both schemes share the steps below.
	 */
	public void removeFolder(String filename) {
		if (filename.startsWith(internal)) {
			filename = new File(m_activity.getFilesDir(), filename.replace(ZResourceLoader.internal, "")).getPath();
		} else if (!filename.startsWith(absolute)) {
			DebugLog.info(TAG, "Can't remove anything from assets");
			return;
		}
		File f = new File(filename);
		if (!f.exists())
			return;

		File[] files = f.listFiles();
		// A regular file or an unreadable folder lists nothing.
		if (files == null)
			return;
		for (File file : files) {
			file.delete();
		}
		f.delete();
	}

	/**
	 * Null if the activity call throws.
	 */
	public String getInternalStoragePath() {
		String result = null;
		try {
			result = m_activity.getFilesDir().getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Null if the activity call throws.
	 */
	public String getCachePath() {
		String result = null;
		try {
			result = m_activity.getCacheDir().getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** Rethrows any throwable without having to declare it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
