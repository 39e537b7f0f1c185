package com.solnelio.android.security;

import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * A license parsed from its digest: "KEY=VALUE" lines in UTF-8. A license is valid for one package,
 * optionally one device (DEVICE_ID, the device's ANDROID_ID), until LICENSE_EXPIRATION (milliseconds
 * since the epoch).
 */
public class License {
    private Properties properties;

    private License(Properties properties) {
        this.properties = properties;
    }

    /**
     * Returns null when the digest is missing, does not parse or names no package.
     */
    public static License createFromDigest(byte[] digest) {
        if (digest == null || digest.length == 0) {
            return null;
        }
        Properties properties = new Properties();
        try {
            properties.load(new InputStreamReader(new ByteArrayInputStream(digest), "UTF-8"));
        } catch (IOException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (properties.getProperty("PACKAGE_NAME") == null) {
            return null;
        }
        return new License(properties);
    }

    public boolean isValid(Context context) {
        if (properties == null || !context.getPackageName().equals(properties.getProperty("PACKAGE_NAME"))) {
            return false;
        }
        String deviceId = properties.getProperty("DEVICE_ID");
        if (deviceId != null
                && !deviceId.equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))) {
            return false;
        }
        try {
            return Long.parseLong(properties.getProperty("LICENSE_EXPIRATION", "0").trim()) > System.currentTimeMillis();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns null for a missing key or after onDestroy.
     */
    public String getProperty(String key) {
        return properties != null ? properties.getProperty(key) : null;
    }

    public void onDestroy(Context context) {
        properties = null;
    }
}
