/*
 * Has no fields; it serves only as the argument type of HWStatusEvent handlers.
 */
package etao.comm;

public class HWStatus {
}
