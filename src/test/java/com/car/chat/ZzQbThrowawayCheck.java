package com.car.chat;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.quickblox.core.*;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.server.QBBackend;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZzQbThrowawayCheck {
  Result last;
  QBCallback cb = new QBCallbackImpl() { @Override public void onComplete(Result r) { last = r; } };
  void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  int signUp(String e, String p) { QBUser u = new QBUser(); u.setEmail(e); u.setPassword(p); QBUsers.signUpSignInTask(u, cb); idle(); return ((QBUserResult) last).getUser().getId(); }
  @Before public void setUp() { QBBackend.reset(); QBSettings.getInstance().fastConfigInit("YOUR_APP_ID", "k", "s"); }

  @Test public void carChatReceives() throws Exception {
    int a = signUp("a@x", "aaaaaaaa"), b = signUp("b@x", "bbbbbbbb");
    QBUser ua = new QBUser(a); ua.setPassword("aaaaaaaa");
    QBChatService.getInstance().loginWithUser(ua, new SessionListener() { public void onLoginSuccess() {} public void onLoginError() {} public void onDisconnect() {} public void onDisconnectOnError(Exception e) {} });
    idle();
    QBPrivateChat chat = QBChatService.getInstance().createChat();
    chat.sendMessage(b, "hello_100_" + a + "_Ann");
    QBChatService.getInstance().logout();
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("userid", b).putString(Consts.PASSWORD, "bbbbbbbb").commit();
    CarChat app = CarChat.getInstance();
    app.connect();
    for (int i = 0; i < 50 && !app.ready; i++) { Thread.sleep(20); idle(); }
    Thread.sleep(50); idle();
    assertTrue(app.isLogin());
    NotesDbAdapter db = new NotesDbAdapter(app); db.open();
    Cursor c = db.fetchMessages(a); assertEquals(1, c.getCount()); c.close(); db.close();
    Intent got = null; for (Intent i : shadowOf(app).getBroadcastIntents()) if (i.getAction().equals("com.car.chat.GOT_PUSH")) got = i;
    assertEquals("hello", got.getStringExtra("msg"));
    assertFalse(app.isOpponentOnline(a));
    app.release();
    assertFalse(app.isLogin());
  }

  @Test public void facebookNewThenKnown() throws Exception {
    System.setProperty("facebook.account", "acct1");
    QBUser none = null;
    com.quickblox.module.auth.QBAuth.createSession(cb); idle();
    SelectLoginActivity act = Robolectric.buildActivity(SelectLoginActivity.class).setup().get();
    act.findViewById(R.id.byfacebook).performClick();
    idle(); idle();
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(SelectMainActivity.class.getName(), next.getComponent().getClassName());
    java.util.HashMap<String,Object> f = new java.util.HashMap<>(); f.put("name","Fb"); f.put("url",""); f.put("carnumbers","77"); f.put("carmodels","M");
    com.quickblox.module.custom.model.QBCustomObject o = new com.quickblox.module.custom.model.QBCustomObject("car"); o.setFields(f);
    com.quickblox.module.custom.QBCustomObjects.createObject(o, cb); idle(); assertTrue(last.isSuccess());
    SelectLoginActivity act2 = Robolectric.buildActivity(SelectLoginActivity.class).setup().get();
    act2.findViewById(R.id.byfacebook).performClick();
    idle(); idle();
    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(NavActivity.class.getName(), next.getComponent().getClassName()); // known user without a car record
    System.err.println("ZZ extras " + next.getExtras());
  }
}
