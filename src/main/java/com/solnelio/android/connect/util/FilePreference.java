/*
 * Stores each named preference as its own file "<name>.dat" under a "prefs" directory inside the
 * app's files directory. Strings are written as bytes in the platform default charset; ints and
 * booleans are written as their text form and parsed again on read. Failures show up as a false
 * return or as the caller's default value.
 */
package com.solnelio.android.connect.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

public class FilePreference {
	private static final String PREFS_DIR = "prefs";
	
	public static boolean saveStringPreference( Context ctx, String pref, String value ) {
		boolean success = false;
		File dataDir = getPrefsDir(ctx );
		File f = new File( dataDir, pref + ".dat");
		// The file is created first; if that fails, the method returns false without writing.
		if( f.exists() == false ) {
			try {
				f.createNewFile();
			} catch( IOException ex ) {
				return success; 
			}
		}
		
		FileOutputStream fos = null;
		FileLock lock = null;
		byte[] buffer = value.getBytes();
		try {
			// Opening the stream truncates the file, so it holds only the new value; the exclusive
			// channel lock covers the write.
			fos = new FileOutputStream(  f );
			lock = fos.getChannel().lock();
			fos.write( buffer );
			lock.release();
			success = true;
		} catch( FileNotFoundException ex ) {
		} catch( IOException ex ) {
		} finally {
			try {
				// Releases the lock when the write threw; releasing a lock that is already
				// released has no effect.
				if( lock != null ) {
					lock.release();
				}
			} catch( IOException ex ) {}

			try {
				if( fos != null ) {
					fos.close();
				}
			} catch( IOException ex ) {}
		}
		return success;
	}
	
	public static boolean saveIntPreference( Context ctx, String pref, int value ) {
		return saveStringPreference( ctx, pref, Integer.toString( value ));
	}
	
	public static boolean saveBoolPreference( Context ctx, String pref, boolean value ) {
		return saveStringPreference( ctx, pref, Boolean.toString( value ));
	}
	
	public static String readStringPreference( Context ctx, String pref, String defaultValue ) {
		String result = defaultValue;
		File dataDir = getPrefsDir(ctx);
		File f = new File( dataDir, pref + ".dat");

		if( f.exists()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			BufferedInputStream bis = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(  f );
				bis = new BufferedInputStream( fis, 4096 );
				int bytesRead = 0;
				byte[] b = new byte[ 4096 ];
				// Reads in chunks of up to 4096 bytes and decodes all bytes together once read.
				while(( bytesRead = bis.read( b )) != -1 ) {
					bytes.write( b, 0, bytesRead );
				}
				// An existing empty file gives "", not the default.
				result = bytes.toString();
			} catch( FileNotFoundException ex ) {
				Logger.e( "readStringPreference() Exception reading file: " + pref + ".dat" + ex.getMessage());
			} catch( IOException ex ) {
				Logger.e( "readStringPreference() Exception reading file: " + pref + ".dat" + ex.getMessage());
			} finally {
				try {
					bis.close();
				} catch( Exception ex ) {}
				
				try {
					fis.close();
				} catch( Exception ex ) {}
			}
		}
		
		return result;
	}
	
	public static int readIntPreference( Context ctx, String pref, int defaultValue ) {
		int result = defaultValue;
		String stringValue = readStringPreference( ctx, pref, null );
		try {
			// A missing file gives null, and Integer.valueOf rejects null as well as non-numeric
			// text, so both cases keep the default.
			result = Integer.valueOf( stringValue );
		} catch( Exception ex ) {}
		return result;
	}
	
	public static boolean readBoolPreference( Context ctx, String pref, boolean defaultValue ) {
		boolean result = defaultValue;
		String stringValue = readStringPreference( ctx, pref, null );
		try {
			// Boolean.valueOf returns true only for "true" in any letter case; a missing file keeps
			// the default.
			if( stringValue != null ) {
				result = Boolean.valueOf( stringValue );
			}
		} catch( Exception ex ) {}

		return result;
	}
	
	public static File getPrefsDir( Context ctx ) {
		File dataDir;
		// With a null directory, callers build new File(null, name), which is resolved as a
		// relative path against the working directory.
		if( ctx == null ) {
			dataDir = null;
		}
		else {
			dataDir = new File( ctx.getFilesDir().getAbsolutePath() + "/" + PREFS_DIR + "/" );
            if( dataDir.exists() == false ) {
				// The directory is created on demand; if creation fails, null is returned.
				boolean makeDirectory = dataDir.mkdirs();
				if( makeDirectory == false ) {
					Logger.e( "Unable to create prefs directory when it was missing" );
					dataDir = null;
				}
            }
		}
		return dataDir;
	}
	
	public static File getPrefFile( Context ctx, String pref ) {
		File dataDir = getPrefsDir( ctx );
		File f = new File( dataDir, pref + ".dat");
		return f;
	}
	
	public static boolean exists( Context ctx, String pref ) {
		File f = getPrefFile( ctx, pref );
		return f.exists();
	}

	public static boolean deletePreference( Context ctx, String pref ) {
		File dataDir = getPrefsDir( ctx );
		File f = new File( dataDir, pref + ".dat");
		boolean ok = true;
		if( f.exists()) {
			// A file that does not exist counts as already deleted, so the result is true.
			ok = f.delete();
		}
		return ok;
	}
}
