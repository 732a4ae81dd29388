/*
 * Contract for sending text to the current peer and releasing the session.
 */
package com.car.chat;

import org.jivesoftware.smack.XMPPException;

public interface Chat {
	public void release() throws XMPPException;
	public void sendMessage(String msg) throws XMPPException;
}
