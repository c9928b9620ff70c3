/*
 * Keeps one line-based TCP link to a gateway and turns the lines it receives into handler
 * callbacks. init stores the address and starts a state thread that waits 2 s, opens a blocking
 * SocketChannel and, once connected, starts a reader thread and sends a heartbeat ping every 5 s.
 * The reader collects bytes until a newline, then dispatches the line by its tag to the handlers
 * stored by registerHandler. On ST,ONLINE it sends INIT and announces every device in the devices
 * map. Both threads and the public send methods share estado and the client channel, and the sends
 * return false unless estado is CONNECTED.
 */
package etao.comm;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Aqui se gestiona el estado, el evento de datos recibidos, y una interfaz para controlar el gateway.
 */
public class GatewayJClient {
	
	/**
	 * Marker type taken by registerHandler; the sub-interfaces a handler implements decide which
	 * slots it fills.
	 */
	public interface Event {
		
	}
	
	/*
	 * Aqui se gestiona el posicionamiento de una unidad.
	 */
	public interface PositionEvent extends Event {
		void Position (Position pos);
	}
	
	/*
	 * Aqui se gestiona el cambio de estado del servicio.
	 */
	public interface StatusChangeEvent extends Event {
		void StatusChange(boolean isOnline);
		void PendingQueue(String queue, int messages);
		void Pong(String sig);
	}
	
	/*
	 * Aqui se gestiona el evento de recepcion de un mensaje de una unidad.
	 */
	public interface MessageInEvent extends Event {
		void MessageIn(MessageIn msi);
	}
	
	/*
	 * Aqui se gestiona las notificaciones de estado de una unidad.
	 * falta implementar
	 */
	public interface HWStatusEvent extends Event {
		void HWStatus(HWStatus hws);
	}
	
	/*
	 * Aqui se gestiona las notificaciones de mensaje recibido correctamente en la unidad.
	 */
	public interface ACKNACKEvent extends Event {
		void ACK(int msgId);
		void NACK(int msgId);
	}
	
	/*
	 * Aqui se gestiona las notificaciones de lo que el cliente va haciendo.
	 */
	public interface Logger extends Event {
		void Debug(String txt);
		void Info(String txt);
		void Error(String txt);
	}
	
	/*
	 * Aqui se gestiona el mensaje de keepalive desde el hardware.
	 */
	public interface KeepAliveEvent extends Event {
		void KeepAlive(int deviceId);
	}
	
	/*
	 * Aqui se gestiona el mensaje de login desde el hardware.
	 */
	public interface LoginEvent extends Event {
		void Login(int deviceId);
	}
	
	/**
	 * Each slot holds at most one handler: registering another object with the same interface
	 * replaces it, and an empty slot makes the matching on... method drop the event.
	 */
	private StatusChangeEvent statusChangeEvent = null;
	private Logger logger = null;
	private PositionEvent positionEvent = null;
	private MessageInEvent messageInEvent = null;
	private HWStatusEvent hwStatusEvent = null;
	private ACKNACKEvent ackNackEvent = null;
	private KeepAliveEvent keepAliveEvent = null;
	private LoginEvent loginEvent = null;
	
	/**
	 * Keyed by device id, so adding a second device with the same id replaces the first; the
	 * caller's thread changes it while the reader iterates it after ST,ONLINE.
	 */
	private Map<Integer, Device> devices = new ConcurrentHashMap<Integer, Device>();
	
	private SocketChannel client = null;
	private InetSocketAddress isa = null;
	private RecvThread rt = null;
	private StateThread st = null;
	
	/**
	 * TIME_WAIT is the pause before a retry, TRYING covers one connect attempt, and CONNECTED
	 * means a reader thread has been started.
	 */
	public enum Estados { TRYING, CONNECTED, TIME_WAIT }
	private Estados estado = Estados.TIME_WAIT;
	
	private static GatewayJClient _instance_ = null;
	/**
	 * Returns the one shared client and creates it on the first call; every setting and send goes
	 * through this object.
	 */
	public static GatewayJClient instance() {
		if (_instance_ == null) _instance_ = new GatewayJClient();
		return _instance_;
	}
	
	private GatewayJClient () { }
	
	/**
	 * Until a Logger is registered, output goes to standard output with a level prefix; Error and
	 * Info below follow the same rule.
	 */
	private void Debug(String txt) {
		if (logger != null)
			logger.Debug(txt);
		else
			System.out.println("DEBUG:"+ txt);
	}
	
	private void Error(String txt) {
		if (logger != null)
			logger.Error(txt);
		else
			System.out.println("ERROR:"+ txt);
	}
	
	private void Info(String txt) {
		if (logger != null)
			logger.Info(txt);
		else
			System.out.println("INFO:"+ txt);
	}
	
	/**
	 * The stored device is announced again after every ST,ONLINE. An ADD line is sent at once only
	 * while connected, in the form ADD,type,id,IMEI,password,keepalive; for example type 0, id 1
	 * and the default keepalive give ADD,0,1,IMEI,password,4.
	 */
	public void add(Device device) {
		devices.put(device.id, device);
		if (estado == Estados.CONNECTED) {
			ByteBuffer buf = ByteBuffer.wrap(device.Encode("ADD").getBytes());		
			write(buf);
		}
	}
	
	/**
	 * Removes whatever stored device has this id; the DEL line is built from the object passed in.
	 */
	public void remove(Device device) {
		devices.remove(device.id);
		if (estado == Estados.CONNECTED) {
			ByteBuffer buf = ByteBuffer.wrap(device.Encode("DEL").getBytes());		
			write(buf);
		}
	}
	
	public void init(InetSocketAddress _isa) {
		// Only the first call takes effect, so the state thread is started once and later
		// addresses are ignored.
		if (isa != null) return; /* Ya se invoco init(InetSocketAddress ) previamente */
		isa = _isa;
		st = new StateThread("State Thread");
		st.start();
	}
	
	public boolean ping(String signature) {
		if (estado != Estados.CONNECTED) return false;
		String m = "PING," + signature + "\n";
		ByteBuffer buf = ByteBuffer.wrap(m.getBytes());
		// True means at least one byte was written; a failed write logs the error and returns 0,
		// which gives false. retrieve and sendMessage use the same rule.
		if (write(buf) != 0) return true;
		return false;
	}
	
	public boolean retrieve(String queue) {
		if (estado != Estados.CONNECTED) return false;
		String m = "RETR," + queue + ",\n";
		ByteBuffer buf = ByteBuffer.wrap(m.getBytes());
		if (write(buf) != 0) return true;
		return false;
	}
	
	public boolean sendMessage (MessageOut msg, int timeout) {
		if (estado != Estados.CONNECTED) return false;
		// Builds MO,msgid,id,code,timeout and then one field for each data element; for example
		// msgid 7, id 1, code 3, timeout 60 and data {a,b} give MO,7,1,3,60,a,b. data must not be
		// null.
		String m = "MO," + msg.msgid + "," + msg.id + "," + msg.code + "," + timeout;
		for (int i = 0; i < msg.data.length; i++)
			m += ","+ msg.data[i];
		m += "\n";
		ByteBuffer buf = ByteBuffer.wrap(m.getBytes());
		if (write(buf) != 0) return true;
		return false;
	}
	
	/**
	 * Each interface is checked on its own, so one object that implements several fills several
	 * slots in one call.
	 */
	public void registerHandler(Event ev) {
		if (ev instanceof PositionEvent) positionEvent = (PositionEvent) ev;
		if (ev instanceof StatusChangeEvent) statusChangeEvent = (StatusChangeEvent) ev;
		if (ev instanceof MessageInEvent) messageInEvent = (MessageInEvent) ev;
		if (ev instanceof Logger) logger = (Logger) ev;
		if (ev instanceof HWStatusEvent) hwStatusEvent = (HWStatusEvent) ev;
		if (ev instanceof ACKNACKEvent) ackNackEvent = (ACKNACKEvent) ev;
		if (ev instanceof LoginEvent) loginEvent = (LoginEvent) ev;
		if (ev instanceof KeepAliveEvent) keepAliveEvent = (KeepAliveEvent) ev;
	}
	
	/**
	 * While estado is CONNECTED this returns true without touching the channel, so a lost link is
	 * seen when the reader sets TIME_WAIT, not here.
	 */
	public boolean isConnected() {		
		if (estado == Estados.CONNECTED) return true;
		return client.isConnected();
	}
	
	/**
	 * The state loop stops after its current sleep, without connecting again. Closing the channel
	 * makes the reader's blocking read fail, which logs the error and reports offline.
	 */
	public void close() {
		try {
			st.running = false;
			if (client != null) client.close();
		} catch (IOException e) { Error(e.toString());}
	}
	
	private boolean connect () {		
		try {			
			// Any earlier channel is closed first, so each attempt starts from a new channel.
			// Failures are logged and return false, but the state thread decides by calling
			// isConnected.
			if (client != null) client.close();
			client = SocketChannel.open();
			client.connect(isa);
			client.configureBlocking(true);
			return true;
		} catch (ConnectException e) { 
			Error(e.toString());
			return false;
		} catch (UnknownHostException e) {
			Error(e.toString());
			return false;
		} catch (IOException e) {
			Error(e.toString());
			return false;
		}
	}
	
	private int write (ByteBuffer bytebuf) {
		try {
			// One write on the blocking channel; returns the number of bytes written.
			return client.write(bytebuf);
		} catch (IOException e) { Error(e.toString()); }
		return 0;
	}
	
	/**
	 * Each on... method passes its event to one handler slot and drops it when that slot is empty.
	 */
	private void onReceivePosition(Position pos) {
		if (positionEvent != null) positionEvent.Position(pos);
	}
	
	private void onStateChange(boolean is_online) {
		if (statusChangeEvent != null) statusChangeEvent.StatusChange(is_online);
	}
	
	private void onPong(String signature) {
		// Signatures that start with hb belong to the state thread's own heartbeat pings; they are
		// only logged and never reach the handler.
		if (signature.indexOf("hb") == 0) {
			Debug("hearbeat recibido");
			return;
		}
		if (statusChangeEvent != null) statusChangeEvent.Pong(signature);
	}
	
	private void onPendingQueue(String queue, int messages) {
		if (statusChangeEvent != null) statusChangeEvent.PendingQueue(queue, messages);
	}
	
	private void onReceiveMessageIn(MessageIn msi) {
		if (messageInEvent != null) messageInEvent.MessageIn(msi);
	}
	
	private void onReceiveHWStatus(HWStatus hws) {
		if (hwStatusEvent != null) hwStatusEvent.HWStatus(hws);
	}
	
	private void onReceiveACK(boolean is_ack, int msgid) {
		if (ackNackEvent == null) return;
		if (is_ack) ackNackEvent.ACK(msgid);
		else ackNackEvent.NACK(msgid);
	}
	
	private void onReceiveKeepAlive(int device_id) {
		if (keepAliveEvent != null) keepAliveEvent.KeepAlive(device_id);
	}
	
	private void onReceiveLogin(int device_id) {
		if (loginEvent != null) loginEvent.Login(device_id);
	}
	
	private void startReader() {
		// Each connection gets a new reader, started just after the state thread sets CONNECTED.
		rt = new RecvThread("Receive Thread", client);
		rt.start();
	}
	
	private void stopReader() {
		// Only clears the flag; the reader checks it again after its current blocking read
		// returns.
		rt.running = false;
	}
	
	/**
	 * A failed attempt costs 2 s before the next one, and a live link is checked and pinged every
	 * 5 s.
	 */
	private class StateThread extends Thread {
		/**
		 * Cleared by close(); the loop checks it at the top and again after the TIME_WAIT sleep.
		 */
		private boolean running = true;
		
		private StateThread(String name) {
			super(name);
		}
		
		public void run() {
			// Any exception, including an interrupted sleep, ends this thread; it is logged and
			// nothing starts the thread again.
			try {
				while (running) {
					if ( estado == Estados.TIME_WAIT) {
						Debug("time wait, entro.");
						Thread.sleep(2000);
						// Stops the loop if close() ran during the wait, before a new channel is
						// opened.
						if (!running) break;
						estado = Estados.TRYING;
						Debug("trying, entro.");
						connect();
						if (isConnected()) {
							Debug("conectado, entro.");
							estado = Estados.CONNECTED;
							startReader();
							continue;
						} else
							estado = Estados.TIME_WAIT;
					}
					// After 5 s the thread either reports a drop and goes back to TIME_WAIT, or
					// sends the hb heartbeat, whose PONG onPong does not pass on.
					if (estado == Estados.CONNECTED) {
						Thread.sleep(5000);
						if (isConnected() == false) {
							Info("El estado del socket ha cambiado a FALLA");
							onStateChange(false);
							estado = Estados.TIME_WAIT;
							stopReader();
							continue;
						}
						else ping("hb,");
					}
					Debug("== State Ciclo Completo ==");
				}
			} catch (Exception e) { Error(e.toString()); }
		}
	}
	
	/**
	 * Reads the channel one byte at a time and appends the decoded ASCII to result until a newline
	 * arrives. It then checks the whole line against each tag in turn.
	 */
	private class RecvThread extends Thread {
		private SocketChannel sc = null;
		private boolean running = true;
		
		private RecvThread(String name, SocketChannel channel) {
			super(name);
			sc = channel;
		}
		
		public void run() {			
			int nBytes = 0;
			String result = "";
			String[] vals = null;
			
			try {
				// With a capacity of one, each read returns at most one byte, so a line never runs
				// past its newline into the next line.
				ByteBuffer buf = ByteBuffer.allocate(1);
				while (running) {
					// A return of 0 leaves this loop and the outer loop reads again until running is
					// cleared; -1, the gateway closing the link, takes the path of a lost link.
					while( (nBytes = client.read(buf)) > 0) {
						buf.flip();
						Charset charset = Charset.forName("us-ascii");
						CharsetDecoder decoder = charset.newDecoder();
						CharBuffer charBuffer = decoder.decode(buf);						
						result += charBuffer.toString();
						// The line is not complete yet: clear the buffer and keep reading.
						if (result.indexOf("\n") == -1) { buf.clear(); continue; }
						Debug("MENSAJE RECIBIDO: [" + result + "]");
						// ST,OFFLINE, ST,ONLINE and P, are found anywhere in the line; the other
						// tags must start it.
						if (result.indexOf("ST,OFFLINE") > -1) {
							Info("El estado del socket ha cambiado a OFFLINE");
							onStateChange(false);
						}
						if (result.indexOf("ST,ONLINE") > -1) {
							Info("El estado del socket ha cambiado a ONLINE");
							// INIT goes out before the devices are sent again as ADD lines. If
							// estado leaves CONNECTED during the loop, return ends the reader
							// thread.
							ByteBuffer buf2 = ByteBuffer.wrap("INIT\n".getBytes());
							write(buf2);
							onStateChange(true);							
							Iterator<Map.Entry<Integer, Device>> it = devices.entrySet().iterator();
					        while (it.hasNext()) {
					        	Map.Entry<Integer, Device> pairs = it.next();
					            Info("Registrando dispositivo: " + pairs.getKey());
					            Device d = pairs.getValue();
					            if (estado != Estados.CONNECTED) return;
								buf2 = ByteBuffer.wrap(d.Encode("ADD").getBytes());
								write(buf2);
					        } 
						}
						// Field 1 is the message id; trim removes the newline that split leaves on
						// the last field, so ACK,42 gives 42.
						if (result.indexOf("ACK,") == 0) {
							vals = result.split(",");
							onReceiveACK(true, Integer.valueOf(vals[1].trim()));
						}
						if (result.indexOf("KA,") == 0) {
							vals = result.split(",");
							onReceiveKeepAlive(Integer.valueOf(vals[1].trim()));
						}
						if (result.indexOf("LOG,") == 0) {
							vals = result.split(",");
							onReceiveLogin(Integer.valueOf(vals[1].trim()));
						}
						if (result.indexOf("PONG,") == 0) {
							vals = result.split(",");
							onPong(vals[1]);
						}
						// For example QUEUE,alerts,5 calls PendingQueue with alerts and 5.
						if (result.indexOf("QUEUE,") == 0) {
							vals = result.split(",");
							onPendingQueue(vals[1], Integer.valueOf(vals[2].trim()));
						}
						if (result.indexOf("NACK,") == 0) {
							vals = result.split(",");
							onReceiveACK(false, Integer.valueOf(vals[1].trim()));
						}
						// Only id and code are filled; a bad number is logged and the line is
						// dropped.
						if (result.indexOf("MI,") == 0) {							
							vals = result.split(",");
							MessageIn msi = new MessageIn();
							try {
								msi.id = Integer.valueOf(vals[1]);
								msi.code = Integer.valueOf(vals[2].trim());
								onReceiveMessageIn(msi);
							} catch (NumberFormatException e) {
								Error(e.toString());
							}
						}
						// Fields are id, timestamp, lat, lon, vel and rum; for example
						// P,1,t,-33.4,-70.6,12.5,180 gives id 1, lat -33.4, lon -70.6, vel 12.5
						// and rum 180.
						if (result.indexOf("P,") > -1) {
							vals = result.split(",");
							Position pos = new Position();
							try {
								pos.id = Integer.valueOf(vals[1]);
								pos.timestamp = vals[2];
								pos.lat = Double.valueOf(vals[3]);
								pos.lon = Double.valueOf(vals[4]);
								pos.vel = Double.valueOf(vals[5]);
								pos.rum = Integer.valueOf(vals[6].trim());
								onReceivePosition(pos);
							} catch (NumberFormatException e) {
								Error(e.toString());
							}
						}						
						// Clears the buffer and the collected text so the next line starts empty.
						buf.clear();
						result = "";
						Debug("== Reader Ciclo Completo ==");
					}
					// read returns -1 at end of stream; throwing here sends it through the same
					// handler as a failed read.
					if (nBytes == -1) throw new IOException("el gateway cerro la conexion");
				}
			} catch (IOException e) {
				Error(e.toString());
				// TIME_WAIT makes the state thread's next pass try a new connection after its 2 s
				// wait.
				estado = Estados.TIME_WAIT;
				onStateChange(false);
			}
		}
	}
}
