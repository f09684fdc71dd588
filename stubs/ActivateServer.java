/*
 * Stand-in for the activation (licence) server, which can't be had here. It always refuses: it
 * listens on port 6001 of this machine, reads each request ("90", a 3-digit length, then that many
 * characters: the user key, the time and the device code), prints it, answers "000" (no
 * activation code) and closes the connection. It makes no activation code of any kind.
 *
 * Run: java stubs/ActivateServer.java
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ActivateServer {

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(6001, 50, InetAddress.getLoopbackAddress());
		System.out.println("activation stand-in listening on 127.0.0.1:6001, refusing every request");
		while (true) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				String tag = read(in, 2);
				String length = read(in, 3);
				String request = read(in, Integer.parseInt(length));
				System.out.println("request " + tag + " " + length + " " + request);
				OutputStream out = socket.getOutputStream();
				out.write("000".getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException | NumberFormatException e) {
				System.out.println("bad request: " + e);
			}
		}
	}

	private static String read(DataInputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		in.readFully(data);
		return new String(data, StandardCharsets.UTF_8);
	}
}
