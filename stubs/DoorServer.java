/*
 * Stand-in for the door server, which can't be had here. It is no door server: it takes the app's
 * TCP connection on 127.0.0.1:PORT (again after a reconnect), prints each line the app sends
 * (open:1, open:0, light, login:<loginID>) and sends each line typed on standard input to the app
 * (login:, light:1, light:0, bell:1, bell:0, ...). It has no door logic of its own.
 *
 * Run: java stubs/DoorServer.java PORT
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DoorServer {
	static volatile PrintWriter app;

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
		System.out.println("Door server stand-in on 127.0.0.1:" + args[0]);
		Thread typed = new Thread(DoorServer::forwardTypedLines);
		typed.setDaemon(true);
		typed.start();
		while (true) {
			try (Socket socket = server.accept()) {
				System.out.println("app connected");
				app = new PrintWriter(socket.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				for (String line; (line = in.readLine()) != null;)
					System.out.println("app: " + line);
			} catch (IOException e) {
				System.out.println(e);
			}
			app = null;
			System.out.println("app disconnected");
		}
	}

	static void forwardTypedLines() {
		BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String line; (line = typed.readLine()) != null;) {
				PrintWriter to = app;
				if (to == null)
					System.out.println("no app connected");
				else
					to.println(line);
			}
		} catch (IOException e) {
			System.out.println(e);
		}
	}
}
