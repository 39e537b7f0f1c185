/*
 * Turns an object into a Base64 string through Java serialization, and turns such a string back
 * into an object. Both methods return null when anything fails.
 */
package com.solnelio.android.connect.util;

import com.solnelio.android.connect.compat.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Data {
	
	
	public static String serializeObject(Object objectToSerialize) {
		String serializedObj = null;
		try {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
			objOut.writeObject(objectToSerialize);
			// Closing flushes the object stream's buffer, so the byte array holds the complete
			// serialized form.
			objOut.close();
			byte[] objectBytes = byteOut.toByteArray();
			serializedObj = Base64.encodeToString(objectBytes);
			byteOut.close();
		} catch (IOException io) {
			// A non-serializable object raises an IOException here and leaves the result null.
			Logger.d("IOException writing object " + io.getMessage());
		}
		return serializedObj;
	}

	public static Object unserializeObject(String serializedStr) {
		// Any exception while decoding or reading leaves this null.
		Object unserializedObj = null;
		try {
			byte[] data = Base64.decode(serializedStr);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			unserializedObj = in.readObject();
			in.close();
		} catch (Exception ignore) {
		}
		return unserializedObj;
	}
}
