/*
 * Holds a device's settings; Encode turns them into one comma-separated line ending in a newline.
 */
package etao.comm;

public class Device {
	public int type;
	public int id;
	public String IMEI;
	public String password;
	public int keepalive = 4;
	public String Encode(String cmd) {
		return cmd + "," + type + "," + id + "," + 
			IMEI + "," + password + "," + keepalive + "\n";
	}
}
