// Stand-in for the QuickBlox Android SDK and its server: the server itself, all of its state in memory.
package com.quickblox.internal.core.server;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.exception.BaseServiceException;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.chat.model.QBChatRoster;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.custom.result.QBCustomObjectResult;
import com.quickblox.module.messages.model.QBDevice;
import com.quickblox.module.messages.model.QBSubscription;
import com.quickblox.module.messages.result.QBSubscribeToPushNotificationsResult;
import com.quickblox.module.messages.result.QBSubscriptionArrayResult;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Supplier;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Requests answer on the main thread (posted to the main Looper), as chat deliveries do.
 * The SDK keeps one current session (token, and its user once signed in).
 */
public final class QBBackend {
	private static final String CHAT_HOST = "chat.quickblox.com";
	private static Properties schema; // the app's back-end schema, read once from the main resources

	private static String appId;
	private static final Map<Integer, QBUser> users = new LinkedHashMap<Integer, QBUser>();
	private static final Map<String, Integer> facebookUsers = new HashMap<String, Integer>();
	private static String token;
	private static Integer sessionUser;
	private static final List<QBCustomObject> records = new ArrayList<QBCustomObject>();
	private static final List<QBSubscription> subscriptions = new ArrayList<QBSubscription>();
	private static int lastUserId, lastRecordId, lastSubscriptionId;

	private static Integer chatUser;
	private static int connection; // a new number for each chat login; older chats are disconnected
	private static final List<ChatMessageListener> chatListeners = new ArrayList<ChatMessageListener>();
	private static final List<PacketListener> packetListeners = new ArrayList<PacketListener>();
	private static QBChatRoster.QBRosterListener rosterListener;
	private static final Map<Integer, List<Packet>> inbox = new HashMap<Integer, List<Packet>>();
	private static final Map<Integer, Map<Integer, QBChatRoster.Entry>> rosters = new HashMap<Integer, Map<Integer, QBChatRoster.Entry>>();

	/** Forgets all back-end state (for tests: static state outlives a test). */
	public static synchronized void reset() {
		appId = null;
		users.clear();
		facebookUsers.clear();
		token = null;
		sessionUser = null;
		records.clear();
		subscriptions.clear();
		lastUserId = lastRecordId = lastSubscriptionId = 0;
		chatLogout();
		inbox.clear();
		rosters.clear();
	}

	public static synchronized void configure(String applicationId) {
		appId = applicationId;
	}

	public static void request(final QBCallback callback, final Supplier<Result> call) {
		post(() -> callback.onComplete(call.get()));
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static Result unauthorized() {
		return new Result(401, "Unauthorized");
	}

	private static Result notFound() {
		return new Result(404, "Entity you are looking for was not found.");
	}

	// The real clock (java.util.Date is never instrumented), read until it passes the moment of the
	// request: a creation time is strictly after any time taken before the request.
	private static Date creationTime() {
		long requested = new Date().getTime();
		Date now;
		while ((now = new Date()).getTime() <= requested) {
			Thread.yield();
		}
		return now;
	}

	// Sessions

	public static synchronized Result createSession(Integer userId) {
		token = UUID.randomUUID().toString().replace("-", "");
		sessionUser = userId;
		return new Result(201);
	}

	public static synchronized Result createSessionByEmail(String email, String password) {
		QBUser user = byEmail(email);
		return user == null || password == null || !password.equals(user.getPassword()) ? unauthorized()
				: createSession(user.getId());
	}

	public static synchronized Result createSessionBySocial(String accessToken) {
		Integer userId = facebookUsers.get(accessToken);
		return userId == null ? unauthorized() : createSession(userId);
	}

	public static synchronized String getToken() throws BaseServiceException {
		if (token == null) {
			throw new BaseServiceException("No session: create one first");
		}
		return token;
	}

	// Users

	public static synchronized Result signUp(QBUser user) {
		if (byEmail(user.getEmail()) != null) {
			return new Result(422, "email has already been taken");
		}
		QBUser account = copyInto(new QBUser(++lastUserId), user);
		account.setCreatedAt(creationTime());
		users.put(account.getId(), account);
		return signedIn(account);
	}

	public static synchronized Result signInByEmail(String email, String password) {
		QBUser user = byEmail(email);
		return user == null || password == null || !password.equals(user.getPassword()) ? unauthorized()
				: signedIn(user);
	}

	/** The user of this Facebook token, made on its first use. */
	public static synchronized Result signInBySocial(String accessToken) {
		// Any token is taken at its word, and an unseen one makes a new user with no e-mail, where
		// QuickBlox checks the token with Facebook.
		Integer userId = facebookUsers.get(accessToken);
		if (userId == null) {
			QBUser account = new QBUser(++lastUserId);
			account.setCreatedAt(creationTime());
			users.put(account.getId(), account);
			facebookUsers.put(accessToken, userId = account.getId());
		}
		return signedIn(users.get(userId));
	}

	public static synchronized Result updateUser(QBUser user) {
		QBUser account = users.get(user.getId());
		if (account == null) {
			return notFound();
		}
		if (!account.getId().equals(sessionUser)) {
			return new Result(403, "Forbidden");
		}
		return userResult(copyInto(account, user));
	}

	public static synchronized Result resetPassword(String email) {
		// No mail is sent: a known address only answers 200.
		return byEmail(email) == null ? notFound() : new Result(200);
	}

	public static synchronized Result signOut() {
		sessionUser = null;
		return new Result(200);
	}

	private static Result signedIn(QBUser account) {
		if (token == null) {
			createSession(null);
		}
		sessionUser = account.getId();
		return userResult(account);
	}

	private static QBUser byEmail(String email) {
		for (QBUser user : users.values()) {
			if (email != null && email.equalsIgnoreCase(user.getEmail())) {
				return user;
			}
		}
		return null;
	}

	private static Result userResult(QBUser account) {
		QBUser answer = copyInto(new QBUser(account.getId()), account);
		answer.setPassword(null);
		answer.setCreatedAt(account.getCreatedAt());
		return new QBUserResult(answer);
	}

	// The given (non-null) fields of from, written into to.
	private static QBUser copyInto(QBUser to, QBUser from) {
		if (from.getEmail() != null) to.setEmail(from.getEmail());
		if (from.getLogin() != null) to.setLogin(from.getLogin());
		if (from.getPassword() != null) to.setPassword(from.getPassword());
		if (from.getFullName() != null) to.setFullName(from.getFullName());
		if (from.getWebsite() != null) to.setWebsite(from.getWebsite());
		if (from.getPhone() != null) to.setPhone(from.getPhone());
		if (from.getTags() != null) {
			StringifyArrayList<String> tags = new StringifyArrayList<String>();
			tags.addAll(from.getTags());
			to.setTags(tags);
		}
		return to;
	}

	// Custom objects

	public static synchronized Result createObject(QBCustomObject object) {
		if (sessionUser == null) {
			return unauthorized();
		}
		QBCustomObject record = new QBCustomObject(object.getClassName());
		// Ids have the 24 hex digits of the server's ids but come from a counter, so the first
		// record is 000000000000000000000001 and ids start over after reset.
		record.setCustomObjectId(String.format("%024x", ++lastRecordId));
		record.setUserId(sessionUser);
		record.setCreatedAt(creationTime());
		writeFields(record, object.getFields());
		records.add(record);
		return new QBCustomObjectResult(copy(record));
	}

	public static synchronized Result updateObject(QBCustomObject object) {
		for (QBCustomObject record : records) {
			if (record.getClassName().equals(object.getClassName())
					&& record.getCustomObjectId().equals(object.getCustomObjectId())) {
				if (!record.getUserId().equals(sessionUser)) {
					return new Result(403, "Forbidden");
				}
				writeFields(record, object.getFields());
				return new QBCustomObjectResult(copy(record));
			}
		}
		return notFound();
	}

	public static synchronized Result getObjects(String className, QBCustomObjectRequestBuilder builder) {
		if (token == null) {
			return unauthorized();
		}
		List<QBCustomObject> ofClass = new ArrayList<QBCustomObject>();
		for (QBCustomObject record : records) {
			if (record.getClassName().equals(className)) {
				ofClass.add(record);
			}
		}
		ArrayList<QBCustomObject> found = new ArrayList<QBCustomObject>();
		for (QBCustomObject record : builder.select(ofClass)) {
			found.add(copy(record));
		}
		return new QBCustomObjectLimitedResult(found);
	}

	// Array fields (by the schema) are stored as lists of strings; a string is split at its commas.
	private static void writeFields(QBCustomObject record, Map<String, Object> fields) {
		List<String> arrays = Arrays.asList(schema().getProperty(record.getClassName(), "").split(","));
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			Object value = field.getValue();
			if (arrays.contains(field.getKey())) {
				ArrayList<String> items = new ArrayList<String>();
				if (value instanceof Collection) {
					for (Object item : (Collection<?>) value) {
						items.add(String.valueOf(item));
					}
				} else if (value != null && value.toString().length() > 0) {
					items.addAll(Arrays.asList(value.toString().split(",")));
				}
				value = items;
			}
			record.getFields().put(field.getKey(), value);
		}
	}

	private static Properties schema() {
		if (schema == null) {
			schema = new Properties();
			try (InputStream in = QBBackend.class.getResourceAsStream("/quickblox-schema.properties")) {
				schema.load(in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return schema;
	}

	private static QBCustomObject copy(QBCustomObject record) {
		QBCustomObject answer = new QBCustomObject(record.getClassName());
		answer.setCustomObjectId(record.getCustomObjectId());
		answer.setUserId(record.getUserId());
		answer.setCreatedAt(record.getCreatedAt());
		for (Map.Entry<String, Object> field : record.getFields().entrySet()) {
			Object value = field.getValue();
			answer.getFields().put(field.getKey(), value instanceof List ? new ArrayList<Object>((List<?>) value) : value);
		}
		return answer;
	}

	// Push

	/** A push subscription of the session's user for this device, replacing the device's earlier one. */
	public static synchronized Result subscribe(String registrationId, String deviceId) {
		if (sessionUser == null) {
			return unauthorized();
		}
		subscriptions.removeIf(s -> s.getUserId().equals(sessionUser) && Objects.equals(s.getDevice().getId(), deviceId));
		QBSubscription subscription = new QBSubscription(++lastSubscriptionId, sessionUser, new QBDevice(deviceId), registrationId);
		subscriptions.add(subscription);
		return new QBSubscribeToPushNotificationsResult(new ArrayList<QBSubscription>(Collections.singletonList(subscription)));
	}

	public static synchronized Result getSubscriptions() {
		if (sessionUser == null) {
			return unauthorized();
		}
		ArrayList<QBSubscription> mine = new ArrayList<QBSubscription>();
		for (QBSubscription subscription : subscriptions) {
			if (subscription.getUserId().equals(sessionUser)) {
				mine.add(subscription);
			}
		}
		return new QBSubscriptionArrayResult(mine);
	}

	public static synchronized Result deleteSubscription(int subscriptionId) {
		boolean deleted = sessionUser != null
				&& subscriptions.removeIf(s -> s.getId() == subscriptionId && s.getUserId().equals(sessionUser));
		return deleted ? new Result(200) : notFound();
	}

	/** A push to these users: it goes out when one of them has a subscription. */
	public static synchronized Result createEvent(List<Integer> userIds) {
		if (token == null) {
			return unauthorized();
		}
		// Only the answer is produced: no push is delivered to any device or reaches
		// GCMBaseIntentService.
		for (QBSubscription subscription : subscriptions) {
			if (userIds != null && userIds.contains(subscription.getUserId())) {
				return new Result(201);
			}
		}
		return new Result(422, "No one can receive the message");
	}

	// Chat

	public static synchronized String chatAddress(int userId) {
		return userId + "-" + appId + "@" + CHAT_HOST;
	}

	/** The password is the user's own or the token of the user's current session. */
	public static void chatLogin(final QBUser user, final SessionListener listener) {
		post(() -> {
			if (chatLoginNow(user)) {
				listener.onLoginSuccess();
			} else {
				listener.onLoginError();
			}
		});
	}

	private static synchronized boolean chatLoginNow(QBUser user) {
		QBUser account = users.get(user.getId());
		String password = user.getPassword();
		if (account == null || password == null || !(password.equals(account.getPassword())
				|| password.equals(token) && account.getId().equals(sessionUser))) {
			return false;
		}
		chatLogout();
		chatUser = account.getId();
		return true;
	}

	public static synchronized void chatLogout() {
		chatUser = null;
		connection++;
		chatListeners.clear();
		packetListeners.clear();
		rosterListener = null;
	}

	public static synchronized Integer chatUser() {
		return chatUser;
	}

	public static synchronized int chatUserOrFail() {
		if (chatUser == null) {
			throw new IllegalStateException("You are not logged in to the chat");
		}
		return chatUser;
	}

	public static synchronized int chatConnection() {
		return connection;
	}

	public static synchronized boolean isConnected(int chatConnection) {
		return chatUser != null && chatConnection == connection;
	}

	public static synchronized void sendMessage(int chatConnection, Message message) throws XMPPException {
		if (!isConnected(chatConnection)) {
			throw new XMPPException("Not connected to the chat server");
		}
		message.setFrom(chatAddress(chatUser));
		route(message, Integer.parseInt(message.getTo().split("-")[0]));
	}

	public static synchronized void addChatListener(int chatConnection, ChatMessageListener listener) {
		if (isConnected(chatConnection) && !chatListeners.contains(listener)) {
			chatListeners.add(listener);
			deliverWaiting();
		}
	}

	public static synchronized void removeChatListener(ChatMessageListener listener) {
		chatListeners.remove(listener);
	}

	/** Presence packets (not messages) addressed to the logged-in user. */
	public static synchronized void addPacketListener(PacketListener listener) {
		chatUserOrFail();
		if (!packetListeners.contains(listener)) {
			packetListeners.add(listener);
			deliverWaiting();
		}
	}

	public static synchronized void sendPresence(Presence presence, int userId) {
		int me = chatUserOrFail();
		presence.setFrom(chatAddress(me));
		presence.setTo(chatAddress(userId));
		QBChatRoster.Entry entry = roster(userId).get(me);
		if (presence.getType() == Presence.Type.subscribed && entry != null) {
			entry.setItemStatus(null);
		}
		route(presence, userId);
	}

	// A packet waits in its addressee's inbox until the addressee is logged in with a listener for it.
	private static void route(Packet packet, int userId) {
		List<Packet> waiting = inbox.get(userId);
		if (waiting == null) {
			inbox.put(userId, waiting = new ArrayList<Packet>());
		}
		waiting.add(packet);
		if (Integer.valueOf(userId).equals(chatUser)) {
			deliverWaiting();
		}
	}

	private static void deliverWaiting() {
		List<Packet> waiting = inbox.get(chatUser);
		final List<ChatMessageListener> chats = new ArrayList<ChatMessageListener>(chatListeners);
		final List<PacketListener> others = new ArrayList<PacketListener>(packetListeners);
		for (Iterator<Packet> it = waiting == null ? null : waiting.iterator(); it != null && it.hasNext();) {
			final Packet packet = it.next();
			if (packet instanceof Message ? chats.isEmpty() : others.isEmpty()) {
				continue;
			}
			it.remove();
			post(() -> {
				if (packet instanceof Message) {
					for (ChatMessageListener listener : chats) {
						if (listener.accept(((Message) packet).getType())) {
							listener.processMessage((Message) packet);
						}
					}
				} else {
					for (PacketListener listener : others) {
						listener.processPacket(packet);
					}
				}
			});
		}
	}

	// Roster

	public static synchronized int registerRoster(QBChatRoster.QBRosterListener listener) {
		rosterListener = listener;
		return chatUserOrFail();
	}

	private static Map<Integer, QBChatRoster.Entry> roster(int owner) {
		Map<Integer, QBChatRoster.Entry> roster = rosters.get(owner);
		if (roster == null) {
			rosters.put(owner, roster = new LinkedHashMap<Integer, QBChatRoster.Entry>());
		}
		return roster;
	}

	/** A new contact gets a subscription request; the listener hears of it, and of its presence if online. */
	public static synchronized void addRosterEntry(int owner, int userId, String name) throws XMPPException {
		if (!Integer.valueOf(owner).equals(chatUser)) {
			throw new XMPPException("Not logged in to the chat");
		}
		QBChatRoster.Entry entry = roster(owner).get(userId);
		if (entry != null) {
			entry.setName(name);
			return;
		}
		final String address = chatAddress(userId);
		entry = new QBChatRoster.Entry(address, name);
		entry.setItemStatus(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING);
		roster(owner).put(userId, entry);
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setFrom(chatAddress(owner));
		subscribe.setTo(address);
		route(subscribe, userId);
		final QBChatRoster.QBRosterListener listener = rosterListener;
		final boolean online = Integer.valueOf(userId).equals(chatUser);
		if (listener != null) {
			post(() -> {
				listener.entriesAdded(Collections.singleton(address));
				if (online) {
					Presence presence = new Presence(Presence.Type.available);
					presence.setFrom(address);
					listener.presenceChanged(presence);
				}
			});
		}
	}

	public static synchronized List<Integer> rosterUsers(int owner) {
		return new ArrayList<Integer>(roster(owner).keySet());
	}

	public static synchronized void removeRosterEntry(int owner, int userId) {
		final QBChatRoster.Entry entry = roster(owner).remove(userId);
		final QBChatRoster.QBRosterListener listener = rosterListener;
		if (entry != null && listener != null && Integer.valueOf(owner).equals(chatUser)) {
			post(() -> listener.entriesDeleted(Collections.singleton(entry.getUser())));
		}
	}

	public static synchronized QBChatRoster.Entry rosterEntry(int owner, int userId) {
		return roster(owner).get(userId);
	}
}
