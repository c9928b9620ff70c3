/*
 * Stand-in for the gateway server, not the real one: the real gateway relays messages to hardware
 * units and is not rebuilt here. Run it as: java stubs/Gateway.java [port] (6666 unless given).
 * Each client that connects gets ST,ONLINE; every line it sends is printed and PING,<rest> is
 * answered with PONG,<rest>. Each line typed on standard input is sent to the client as it is.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Gateway {
	private static volatile OutputStream client = null;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6666;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Gateway (stand-in) escuchando en localhost:" + port);
		Thread console = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while ((line = in.readLine()) != null) {
					if (client != null) send(client, line);
				}
			} catch (IOException e) { System.out.println(e); }
		});
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	private static void send(OutputStream out, String line) throws IOException {
		synchronized (out) {
			out.write((line + "\n").getBytes());
			out.flush();
		}
	}

	private static void serve(Socket s) {
		try {
			OutputStream out = s.getOutputStream();
			client = out;
			System.out.println("cliente conectado");
			send(out, "ST,ONLINE");
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println(line);
				if (line.startsWith("PING,")) send(out, "PONG," + line.substring(5));
			}
			System.out.println("cliente desconectado");
			s.close();
		} catch (IOException e) { System.out.println(e); }
	}
}
