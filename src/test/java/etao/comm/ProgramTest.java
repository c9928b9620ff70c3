/*
 * Starts Test.main as a child JVM from target/classes, so the classes must be built first, and
 * plays its gateway on port 6666. The test reads the child's printed lines to know when each step
 * has run, and reads the socket to check the protocol lines. It ends by checking that the program
 * stops after "quit" or after its input closes.
 */
package etao.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the program, Test.main, in a process of its own against a test gateway on localhost:6666,
 * and types at it through a pipe that stays open.
 */
public class ProgramTest {
	private ServerSocket server;
	private Process p;

	/**
	 * Skips lines until one matches exactly; the test's timeout bounds the wait.
	 */
	private static void waitFor(BufferedReader out, String text) throws Exception {
		String l = out.readLine();
		while (!l.equals(text)) l = out.readLine();
	}

	private void start() throws Exception {
		server = new ServerSocket(6666, 50, InetAddress.getLoopbackAddress());
		// Merging stderr into stdout lets one reader see all output, and the child cannot stall on
		// a full stderr pipe that nobody reads.
		p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"etao.comm.Test").redirectErrorStream(true).start();
	}

	@Test(timeout = 40000)
	public void goesOnlineAnswersTheQueueAndStopsOnQuit() throws Exception {
		start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		Socket gateway = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
		OutputStream gw = gateway.getOutputStream();
		gw.write("ST,ONLINE\n".getBytes());
		assertEquals("INIT", in.readLine());
		assertEquals("ADD,0,1,0355826010625092,oops,4", in.readLine());
		waitFor(out, "Cambio de Estado ONLINE");
		gw.write("QUEUE,alarms,3,\n".getBytes());
		waitFor(out, "la cola alarms tiene 3 mensajes almacenados");
		String l = in.readLine();
		while (l.equals("PING,hb,")) l = in.readLine();
		assertEquals("RETR,alarms,", l);
		p.getOutputStream().write("quit\n".getBytes());
		// The flush pushes the command through the buffered pipe now, rather than when the pipe
		// closes.
		p.getOutputStream().flush();
		waitFor(out, "time to stop the client");
		// The client closes its connection: only heartbeats come before the end of stream.
		while ((l = in.readLine()) != null) assertEquals("PING,hb,", l);
		assertTrue(p.waitFor(15, TimeUnit.SECONDS));
	}

	/* Input that ends at once, before the first connect, stops the program as quit does. */
	@Test(timeout = 40000)
	public void stopsAtTheEndOfItsInput() throws Exception {
		start();
		// Closing the child's input gives it end of input before any gateway line arrives.
		p.getOutputStream().close();
		assertTrue(p.waitFor(15, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	/* This runs after a timeout too, so no program is left running. */
	@After
	public void stop() throws Exception {
		// Destroying a process that has already exited does nothing, and closing the server frees
		// port 6666 for the next test.
		p.destroyForcibly();
		server.close();
	}
}
