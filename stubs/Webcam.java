/*
 * Stand-in for the IP webcam, which can't be had here. It serves GET /videostream.cgi on
 * 127.0.0.1:PORT as a multipart/x-mixed-replace MJPEG stream of the given JPEG files in turn,
 * with a short pause between frames. Any other path gets 404.
 *
 * Run: java stubs/Webcam.java PORT frame.jpg...
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Webcam {
	public static void main(String[] args) throws IOException {
		List<byte[]> frames = new ArrayList<>();
		for (int i = 1; i < args.length; i++)
			frames.add(Files.readAllBytes(Path.of(args[i])));
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Webcam stand-in on 127.0.0.1:" + args[0] + " with " + frames.size() + " frames");
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client, frames)).start();
		}
	}

	static void serve(Socket client, List<byte[]> frames) {
		try (client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			for (String header = request; header != null && !header.isEmpty();)
				header = in.readLine();
			System.out.println(request);
			OutputStream out = client.getOutputStream();
			if (request == null || !request.startsWith("GET /videostream.cgi")) {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n"
					.getBytes(StandardCharsets.ISO_8859_1));
			for (int i = 0; !frames.isEmpty(); i = (i + 1) % frames.size()) {
				byte[] jpeg = frames.get(i);
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
			System.out.println("viewer gone: " + e);
		}
	}
}
