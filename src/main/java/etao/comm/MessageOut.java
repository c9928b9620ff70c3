/*
 * Outgoing message; sendMessage writes msgid, id, code and each data element.
 */
package etao.comm;

public class MessageOut {
	public int msgid = -1;
	public int id = -1;
	public int time;
	public int code = -1;
	public String[] data;
}
