/*
 * Returns a random UUID kept in a file named INSTALLATION in the app's files directory. The file
 * is written on the first call and read back, and its value is then cached in a static field. The
 * method is synchronized, so concurrent first calls cannot both create the file.
 */
package com.zalriza.serialport_142.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
	private static String cachedId = null;
	
    public synchronized static String getInstallationId(Context context) {
    	if(cachedId == null) {
    		File installation = new File(context.getFilesDir(), "INSTALLATION");
    		try {
    			if (!installation.exists()) {
    				writeNewId(installation);
    			}
    			cachedId = readIdFile(installation);
    		} catch (Exception e) {
    			// Any IO failure is rethrown unchecked, and cachedId stays null, so the next call
    			// tries again.
    			throw new RuntimeException(e);
    		}	
    	}

        return cachedId;
    }

    private static String readIdFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // The whole file is returned as it stands, decoded with the default charset, so any edited
        // contents come back unchanged.
        return new String(bytes);
    }

    private static void writeNewId(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
