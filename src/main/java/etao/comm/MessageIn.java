/*
 * A message from a unit; the reader fills only id and code from an MI line.
 */
package etao.comm;

public class MessageIn {
	public int id;
	public int code;
	public String message;
	public Position pos;
}
