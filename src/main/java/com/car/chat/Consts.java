/*
 * Holds shared keys for intent extras and preferences, QuickBlox settings, server addresses and
 * size limits. It also holds the parser for chat bodies that ChatService applies to incoming
 * messages.
 */
package com.car.chat;

import com.quickblox.module.messages.model.QBEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Consts {
	// quick blox parameters
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String EMPTY_STRING = "";
	public static final QBEnvironment ENV = QBEnvironment.PRODUCTION;
	public static final String QBTOKEN="token";
	//global parameters
	public static String TYPE="type";
	public static String NAME="name";
	public static String CARNUMBER="carnumbers";
	public static String MODEL="carmodels";
	public static String SUBMODEL="sub";
	public static String LOGIN="login";
	public static String EMAIL="email";
	public static String FACEBOOK="facebook";
	public static String PASSWORD="password";
	//host parameters
	public static final String URL0 = "http://";
	public static final String URL1 = "https://s3.amazonaws.com:443/qbprod/";
	public static final String URL2 = "http://s3.amazonaws.com:443/qbprod/";
	public static final String URL3 = "http://uploads-host.example/uploads/";
	public static final String DOWNLOADURL = "http://uploads-host.example/uploads/avatarsmall";
	public static final String upLoadServerUri = "http://uploads-host.example/UploadToServer.php";

	public static final String ESCAPED_AMPERSAND = "&amp;";
	public static final int SIZE2 = 256;
	public static final int SIZE = 512;
    /**
     * Names both the preference that holds the user's own id and the intent extra for a sender id.
     */
    public static final String USERID = "userid";

	public static final int MAX_CAR_PER_USER=10;
	public static final String AGE = "age";
	public static final String AUTHOR_ID = "author_id";
	public static final String OPPONENT_ID = "opponent_id";
	public static final String FILE = "file";
	public static final String CLASS_NAME = "class_name";
	public static final boolean DEBUG = false;
	public static final String QB_INFO = "quickblox";
	public static final String ADDITIONAL_INFO = "additional";
	public static final String MESSAGES = "Message";
	public static final String PREDEFINED = "pre";
	public static final String SPACES2="\n\n\n\n\n";
	public static final String MYDATA = "data";
	public static final String FIRST = "first";
	public static final String FINISH = "finish";
	public static final String TIME = "time";
	public static final String MSG = "msg";

	public static String GSM_SENDER="YOUR_GCM_SENDER_ID";

	/**
	 * The first group is greedy, so the time and the sender id are the last pair of digit-only
	 * fields before the name, and DOTALL lets the text span line breaks. Example: "a_b_5_7_n"
	 * gives text "a_b", time "5", id "7" and name "n".
	 */
	private static final Pattern CHAT_BODY = Pattern.compile("(.*)_(\\d+)_(\\d+)_(.*)", Pattern.DOTALL);

	/**
	 * Splits a chat body text_seconds_senderId_senderName into these four fields, so that the text
	 * and the name may hold "_" themselves. A body of another form is split at each "_".
	 */
	public static String[] splitMessage(String body) {
		// A body that does not match falls back to split("_"), which can give fewer than four
		// parts. ChatService checks the length before using them.
		Matcher m = CHAT_BODY.matcher(body);
		return m.matches() ? new String[] { m.group(1), m.group(2), m.group(3), m.group(4) } : body.split("_");
	}
}
