package etao.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class Test {
	
	
	/**
	 * Registers itself for status events, connects to localhost port 6666, and adds one device.
	 */
	private static class ClientTest implements GatewayJClient.StatusChangeEvent {		
		// One reader for every call, so the lines it has read ahead are not lost.
		private BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		
		public ClientTest() {			
			try {
				InetAddress ia = InetAddress.getByName("localhost");
				InetSocketAddress isa = new InetSocketAddress(ia, 6666);
				GatewayJClient.instance().registerHandler(this);
				GatewayJClient.instance().init(isa);
				
			} catch (Exception e) {
				System.out.println("excepcion al iniciar el server.");
			}	
			System.out.println("Agregando IMEI: 0355826010625092");
			Device d = new Device();
			d.type = 0;
			d.id = 1;
			d.IMEI = "0355826010625092";
			d.password = "oops";
			// The state thread is still in its first 2 s wait, so the device is only stored and
			// sent after ST,ONLINE.
			GatewayJClient.instance().add(d);
		}
		
		public void Pong(String sig) {
			System.out.println("...pong ");
		}
		
		/**
		 * Each queue announcement immediately asks the gateway to deliver that queue.
		 */
		public void PendingQueue(String name, int msg) {
			System.out.println("la cola " + name + " tiene " + msg + " mensajes almacenados");
			GatewayJClient.instance().retrieve(name);
		}
		
		public void StatusChange(boolean is_online) {
			if (is_online) {
				System.out.println("Cambio de Estado ONLINE");
			}
		}

		/**
		 * Returns -1 on quit, shutdown or the end of input, which ends main's loop. Any other line
		 * returns 0 and sends nothing.
		 */
		public int sendMessage() {
			// read a string from the keyboard 
			String msg = null;
			
			
			try {
				msg = in.readLine();
				
				if (msg == null || msg.equals("quit") || msg.equals("shutdown")) {
					System.out.println("time to stop the client");
					return -1;
				}
			   
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
			
			return 0;
		}		
		
	}
	
	public static void main( String [] args ) {
		ClientTest cl = new ClientTest();
		while (cl.sendMessage() != -1);
		GatewayJClient.instance().close();
	}	
}
