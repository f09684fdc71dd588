/*
 * Stand-in for the serial device: android-serialport-api's SerialPort opens a tty through JNI code
 * that can't load here. This one opens the device file that it is given as it is (a tty, or a pty
 * made by socat) with plain file streams; the baud rate and flags are left to whoever made the
 * device. It never creates the file, and it has only the members that the library calls.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private FileInputStream mFileInputStream;

	private FileOutputStream mFileOutputStream;

	/**
	 * @throws SecurityException the device is missing or can't be read and written
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException {
		try {
			// the input stream first: it fails on a missing file, so the output stream never creates one
			mFileInputStream = new FileInputStream(device);
			mFileOutputStream = new FileOutputStream(device);
		} catch (IOException e) {
			close();
			throw new SecurityException("Can not open " + device + ": " + e.getMessage());
		}
	}

	public InputStream getInputStream() throws IOException {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		return mFileOutputStream;
	}

	public void close() {
		try {
			if (mFileInputStream != null) {
				mFileInputStream.close();
			}
			if (mFileOutputStream != null) {
				mFileOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
