// Stand-in for the QuickBlox Android SDK and its server: the logged-in user's contact list.
package com.quickblox.module.chat.model;

import com.quickblox.internal.core.server.QBBackend;

import java.util.List;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.RosterPacket;

public class QBChatRoster {
	public interface QBRosterListener extends RosterListener {
	}

	/** A contact; its status is SUBSCRIPTION_PENDING until the contact answers "subscribed". */
	public static class Entry extends RosterPacket.Item {
		public Entry(String user, String name) {
			super(user, name);
		}

		public RosterPacket.ItemStatus getStatus() {
			return getItemStatus();
		}
	}

	private final int owner;

	public QBChatRoster(int owner) {
		this.owner = owner;
	}

	public void createEntry(int userId, String name, String[] groups) throws XMPPException {
		// The groups are ignored here; Smack rosters put the new contact in them.
		QBBackend.addRosterEntry(owner, userId, name);
	}

	public List<Integer> getUsersId() {
		return QBBackend.rosterUsers(owner);
	}

	public void removeUserFromRoster(int userId) {
		QBBackend.removeRosterEntry(owner, userId);
	}

	public Entry getEntry(int userId) {
		return QBBackend.rosterEntry(owner, userId);
	}
}
