/*
 * Tests the gateway client by playing the gateway on a loopback ServerSocket and checking both the
 * protocol lines the client writes and the callbacks it makes. Every callback is turned into one
 * text line and put on a shared queue. await reads that queue and passes over lines that do not
 * match, and line() reads what the client sent. Because the client is a singleton, the connection,
 * the handler and the stored devices all outlive each test. Any test that drops the link must
 * therefore reach online() again before it ends, so the tests after it still have a connection.
 */
package etao.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test plays the gateway on a localhost ServerSocket. The client is a singleton, so every test
 * shares its one connection.
 */
public class GatewayJClientTest {
	/**
	 * Static because the handler is registered only once, so every test reads from this one queue;
	 * events left over from earlier tests stay on it.
	 */
	private static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private static final GatewayJClient client = GatewayJClient.instance();
	private static ServerSocket server;
	/**
	 * Replaced by each call to online(), together with in, so after a reconnect the tests talk
	 * over the new socket.
	 */
	private static Socket gateway;
	private static BufferedReader in;

	/* Each event is recorded as one line of text, for example "ACK 7". */
	private static class Handler implements GatewayJClient.StatusChangeEvent, GatewayJClient.PositionEvent,
			GatewayJClient.MessageInEvent, GatewayJClient.ACKNACKEvent, GatewayJClient.KeepAliveEvent,
			GatewayJClient.LoginEvent, GatewayJClient.Logger {
		public void StatusChange(boolean isOnline) { events.add("StatusChange " + isOnline); }
		public void PendingQueue(String queue, int messages) { events.add("PendingQueue " + queue + " " + messages); }
		public void Pong(String sig) { events.add("Pong " + sig); }
		public void Position(Position p) {
			events.add("Position " + p.id + " " + p.timestamp + " " + p.lat + " " + p.lon + " " + p.vel + " " + p.rum);
		}
		public void MessageIn(MessageIn msi) { events.add("MessageIn " + msi.id + " " + msi.code); }
		public void ACK(int msgId) { events.add("ACK " + msgId); }
		public void NACK(int msgId) { events.add("NACK " + msgId); }
		public void KeepAlive(int deviceId) { events.add("KeepAlive " + deviceId); }
		public void Login(int deviceId) { events.add("Login " + deviceId); }
		/**
		 * Debug and Info drop their text so that only Error lines reach the queue, which keeps the
		 * strict next() reads in the bad-number test in step.
		 */
		public void Debug(String txt) { }
		public void Info(String txt) { }
		public void Error(String txt) { events.add("Error " + txt); }
	}

	/**
	 * Only the id varies between devices, so the ADD and DEL lines differ only in their third
	 * field, for example "ADD,0,2,0355826010625092,oops,4".
	 */
	private static Device device(int id) {
		Device d = new Device();
		d.id = id;
		d.IMEI = "0355826010625092";
		d.password = "oops";
		return d;
	}

	private static void send(String line) throws IOException {
		gateway.getOutputStream().write((line + "\n").getBytes());
	}

	/* The next line the client wrote, a heartbeat before it left out. */
	private static String line() throws IOException {
		String l = in.readLine();
		if (l.equals("PING,hb,")) l = in.readLine();
		return l;
	}

	private static String next() throws InterruptedException {
		// poll gives null after 15 s with nothing queued, and the assertion turns that into a test
		// failure instead of a hang.
		String ev = events.poll(15, TimeUnit.SECONDS);
		assertNotNull("no event", ev);
		return ev;
	}

	/* The next event that starts with prefix, within 15 s; the others before it are passed over. */
	private static String await(String prefix) throws InterruptedException {
		// The deadline is fixed once, so 15 s is the limit for the whole search, not for each
		// skipped event; once it has passed, poll returns null at once.
		long end = System.currentTimeMillis() + 15000;
		String ev;
		do ev = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		while (ev != null && !ev.startsWith(prefix));
		assertNotNull("no event " + prefix, ev);
		return ev;
	}

	/* Accepts the client and plays ST,ONLINE: INIT, StatusChange(true), then the stored device. */
	private static void online() throws Exception {
		gateway = server.accept();
		// Without this timeout, readLine would block forever if the client never wrote the
		// expected line.
		gateway.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
		send("ST,ONLINE");
		// The client answers ST,ONLINE with INIT and only then sends the stored devices, so device
		// 1, added before init, is sent again on every connect.
		assertEquals("INIT", line());
		assertEquals("StatusChange true", await("StatusChange"));
		assertEquals("ADD,0,1,0355826010625092,oops,4", line());
	}

	/* Connect: while nothing listens the try fails and is logged, and the client tries again. */
	@BeforeClass
	public static void connectsOnceTheGatewayIsUp() throws Exception {
		// Asks the OS for a free port and then closes it, so init points at a port with nothing
		// listening and the first connect must fail.
		ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		int port = probe.getLocalPort();
		probe.close();
		// The handler and device 1 are set before init, so the first failure is already logged and
		// the first ADD already includes the device.
		client.registerHandler(new Handler());
		client.add(device(1));
		client.init(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		assertTrue(await("Error").contains("ConnectException"));
		server = new ServerSocket();
		// Lets the bind take back the port the probe just released.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		// accept gives up after 15 s if the client has not tried again by then.
		server.setSoTimeout(15000);
		online();
	}

	@Test
	public void devicesAddedAndRemovedWhileConnectedAreSentAtOnce() throws Exception {
		Device d = device(2);
		client.add(d);
		// While connected, add and remove are written straight away, and DEL carries the same
		// fields as ADD.
		assertEquals("ADD,0,2,0355826010625092,oops,4", line());
		client.remove(d);
		assertEquals("DEL,0,2,0355826010625092,oops,4", line());
	}

	@Test
	public void heartbeatPongIsNotPassedOnAndPingGivesPong() throws Exception {
		// Waits until at least one heartbeat has been read, so the next line is the PING from the
		// call below.
		String l = in.readLine();
		while (!l.equals("PING,hb,")) l = in.readLine();
		// The argument follows "PING," unchanged, which is why "x," comes out as "PING,x,".
		assertTrue(client.ping("x,"));
		assertEquals("PING,x,", line());
		send("PONG,hb,");
		send("PONG,x,");
		// PONG,hb, is sent first; if it reached the handler, await would return "Pong hb" and this
		// check would fail.
		assertEquals("Pong x", await("Pong"));
	}

	@Test
	public void queueIsAnnouncedAndRetrieved() throws Exception {
		send("QUEUE,alarms,3,");
		assertEquals("PendingQueue alarms 3", await("PendingQueue"));
		assertTrue(client.retrieve("alarms"));
		assertEquals("RETR,alarms,", line());
	}

	@Test
	public void messageIsSentAndAcknowledged() throws Exception {
		MessageOut msg = new MessageOut();
		msg.msgid = 7;
		msg.id = 1;
		msg.code = 2;
		msg.data = new String[] { "a", "b" };
		assertTrue(client.sendMessage(msg, 30));
		// The fields are msgid, id, code, the 30 passed in and then the data items, with no
		// trailing comma, unlike PING.
		assertEquals("MO,7,1,2,30,a,b", line());
		send("ACK,7,");
		// 8 was never sent, yet it still gives a NACK event, so ids are not checked against sent
		// messages.
		send("NACK,8,");
		assertEquals("ACK 7", await("ACK"));
		assertEquals("NACK 8", await("NACK"));
	}

	@Test
	public void unitLinesBecomeEvents() throws Exception {
		// The fields become id, timestamp, lat, lon, vel and rum in that order; the timestamp is
		// printed back exactly as it was sent.
		send("P,1,20261214120000,-33.45,-70.66,12.5,90");
		send("MI,1,3");
		send("KA,1,");
		send("LOG,1,");
		send("ST,OFFLINE");
		assertEquals("Position 1 20261214120000 -33.45 -70.66 12.5 90", await("Position"));
		assertEquals("MessageIn 1 3", await("MessageIn"));
		assertEquals("KeepAlive 1", await("KeepAlive"));
		assertEquals("Login 1", await("Login"));
		assertEquals("StatusChange false", await("StatusChange"));
	}

	/* The newline right after a number in the last field is not part of it. */
	@Test
	public void numberInTheLastFieldIsRead() throws Exception {
		send("ACK,7");
		send("NACK,8");
		send("KA,1");
		send("LOG,1");
		send("QUEUE,alarms,3");
		assertEquals("ACK 7", await("ACK"));
		assertEquals("NACK 8", await("NACK"));
		assertEquals("KeepAlive 1", await("KeepAlive"));
		assertEquals("Login 1", await("Login"));
		assertEquals("PendingQueue alarms 3", await("PendingQueue"));
	}

	@Test
	public void badNumberIsLoggedAndTheLineDropped() throws Exception {
		send("MI,1,x");
		send("P,1,20261214120000,north,-70.66,12.5,90");
		send("KA,2,");
		// next() is used instead of await, so the three lines must give exactly these events in
		// this order. Each bad line gives one Error and is dropped, and the KA line after them is
		// still read.
		assertTrue(next().startsWith("Error java.lang.NumberFormatException"));
		assertTrue(next().startsWith("Error java.lang.NumberFormatException"));
		assertEquals("KeepAlive 2", next());
	}

	@Test
	public void reconnectsAfterTheGatewayClosesTheLink() throws Exception {
		// Closing this end gives the client end of stream; it reports offline and connects again,
		// which online() accepts as a new socket.
		gateway.close();
		assertEquals("StatusChange false", await("StatusChange"));
		online();
	}
}
