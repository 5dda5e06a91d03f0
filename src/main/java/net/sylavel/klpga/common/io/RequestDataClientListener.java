/*
 * Callback that receives each request's outcome, success or failure, as a RequestDataEvent.
 */
package net.sylavel.klpga.common.io;

public interface RequestDataClientListener {
	public void receiveDataComplete(RequestDataEvent event);
}
