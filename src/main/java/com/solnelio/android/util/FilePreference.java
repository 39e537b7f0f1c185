/*
 * Stores each named preference as its own file "<name>.dat" in a "prefs" directory under the app's
 * files directory, with the value kept as text. Int and boolean saves convert the value to a
 * string and go through saveStringPreference. Int and boolean reads call readStringPreference with
 * a null default, parse the text, and fall back to the caller's default. getPrefsDir creates the
 * directory when it is needed, and the other methods build file paths from it.
 */
package com.solnelio.android.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

/**
 * This class isn't thread-safe!
 */
public class FilePreference {
	final private static String PREFS_DIR = "prefs";

	/**
	 * Save preferences. This method will create a data file in the application
	 * repository with the specified name and contents.
	 *
	 * @param toStore
	 *            The name of the data.
	 * @param defaultValue
	 *            The data contents.
	 * @return True if it succeeded.
	 */
	static public boolean saveStringPreference(Context ctx, String toStore,
			String defaultValue) {
		File dataDir = getPrefsDir(ctx);

		// The file is created first so that a missing file and an I/O failure can be told apart;
		// failing to create it returns false without writing anything.
		File f = new File(dataDir, toStore + ".dat");
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				return false;
			}
		}

		boolean success = false;
		FileOutputStream fos = null;
		FileLock lock = null;
		// getBytes uses the platform default charset, and readStringPreference decodes with
		// ByteArrayOutputStream.toString, which uses the same default, so the two stay matched.
		byte[] bytes = defaultValue.getBytes();
		try {
			// Opening without append truncates the file, so only the latest value remains;
			// FileChannel.lock blocks until this process holds an exclusive lock on the whole
			// file.
			fos = new FileOutputStream(f);
			lock = fos.getChannel().lock();
			fos.write(bytes);
			lock.release();
			success = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
			} catch (IOException e) {
			}

			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}

		// True only if the open, lock, write and release steps all finished without an
		// IOException.
		return success;
	}

	static public boolean saveIntPreference(Context ctx, String toStore,
			int defaultValue) {
		return saveStringPreference(ctx, toStore, Integer.toString(defaultValue));
	}

	static public boolean saveBoolPreference(Context ctx, String toStore,
			boolean defaultValue) {
		return saveStringPreference(ctx, toStore, Boolean.toString(defaultValue));
	}

	/**
	 * Read stored data. If the data doesn't exist, defaultValue will be used as
	 * the return value.
	 *
	 * @param toRead
	 *            The name of the data.
	 * @param defaultValue
	 *            The default value.
	 * @return The stored data, or defaultValue if no data can be found.
	 */
	static public String readStringPreference(Context context, String toRead,
			String defaultValue) {
		File dataDir = getPrefsDir(context);

		File f = new File(dataDir, toRead + ".dat");
		// A missing file returns defaultValue without reading; an existing empty file yields an
		// empty string, not the default.
		if (!f.exists())
			return defaultValue;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream(f);
			bis = new BufferedInputStream(fis, 4096);

			byte[] bytesToRead = new byte[4096];
			int bytesRead;
			// Reads in chunks of up to 4096 bytes until read returns -1, appending only the
			// bytesRead bytes of each chunk.
			while ((bytesRead = bis.read(bytesToRead)) != -1) {
				bytes.write(bytesToRead, 0, bytesRead);
			}
		} catch (FileNotFoundException e) {
			return defaultValue;
		} catch (IOException e) {
			return defaultValue;
		} finally {
			try {
				bis.close();
			} catch (Exception e) {
			}
			try {
				fis.close();
			} catch (Exception e) {
			}
		}

		return bytes.toString();
	}

	static public int readIntPreference(Context context, String toRead,
			int defaultValue) {
		// With a null default a missing file gives null, which Integer.valueOf rejects with
		// NumberFormatException; that case and any non-numeric text both return defaultValue.
		// Example: "42" reads as 42, and "4x" reads as defaultValue.
		String inBuffer = readStringPreference(context, toRead, null);
		try {
			int ret = Integer.valueOf(inBuffer);
			return ret;
		} catch (Exception e) {
		}
		return defaultValue;
	}

	static public boolean readBoolPreference(Context context, String toRead,
			boolean defaultValue) {
		String inBuffer = readStringPreference(context, toRead, null);
		if (inBuffer == null) {
			return defaultValue;
		}
		try {
			// Boolean.valueOf does not throw: it gives true only for "true" in any letter case, so
			// an existing file holding "yes" reads as false, not as defaultValue.
			boolean ret = Boolean.valueOf(inBuffer);
			return ret;
		} catch (Exception e) {
		}
		return defaultValue;
	}

	static public File getPrefsDir(Context ctx) {
		File ret;
		// A null context, or a directory that can't be created, yields null instead of a
		// directory.
		if (ctx == null) {
			ret = null;
		} else {
			ret = new File(ctx.getFilesDir().getAbsolutePath() + "/" + PREFS_DIR
					+ "/");
			if (!ret.exists())
				if (!ret.mkdirs())
					ret = null;
		}

		return ret;
	}

	static public File getPrefFile(Context ctx, String pref) {
		File dataDir = getPrefsDir(ctx);
		File f = new File(dataDir, pref + ".dat");
		return f;
	}

	static public boolean exists(Context ctx, String pref) {
		File f = getPrefFile(ctx, pref);
		return f.exists();
	}

	static public boolean deletePreference(Context ctx, String pref) {
		File dataDir = getPrefsDir(ctx);
		File f = new File(dataDir, pref + ".dat");

		// Deleting a preference that isn't stored counts as success.
		if (!f.exists())
			return true;

		return f.delete();
	}
}
