// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: serves a console over
// TCP, one session at a time.
package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ConsoleServer extends Thread {

	private ServerSocket server_;
	private Console console_;
	private boolean persistent_;

	/**
	 * @param persistent true to keep accepting sessions after one ends
	 */
	public ConsoleServer(int port, Console console, boolean persistent) throws IOException {
		server_ = new ServerSocket(port);
		console_ = console;
		persistent_ = persistent;
	}

	public void run() {
		do {
			try (Socket socket = server_.accept()) {
				serve(socket);
			} catch (IOException e) {
				// the session is over
			}
		} while (persistent_);
	}

	private void serve(Socket socket) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintStream out = new PrintStream(socket.getOutputStream(), true);
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			String[] arguments = line.trim().isEmpty() ? new String[0] : line.trim().split("\\s+");
			try {
				console_.processCommand(arguments, reader, out);
			} catch (Exception e) {
				out.println(e);
			}
		}
	}
}
