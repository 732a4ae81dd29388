/*
 * Holds one chat line with no setters: the constructor sets the text, timestamp and side once, and
 * ChatAdapter reads all three to draw a row.
 */
package com.car.chat;

import java.util.Date;

/**
 * One chat line; leftSide is true for my own messages.
 */
public class ChatMessage {

	private String message;
	private Date time;
	private boolean leftSide;

	public ChatMessage(String message, Date time, boolean leftSide) {
		this.message = message;
		this.time = time;
		this.leftSide = leftSide;
	}

	public String getMessage() {
		return message;
	}

	public Date getTime() {
		return time;
	}

	public boolean isLeftSide() {
		return leftSide;
	}
}
