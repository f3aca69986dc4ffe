/*
 * Runs the account API end to end under Robolectric. Each test takes a fresh number from newPhone,
 * drives NcyAccountApi, blocks on an Answer until its callback arrives, and checks the reply's
 * profile or failure text. Signed-in state is read back through signedIn and broadcasts through
 * the shadow application. The last two tests cover HttpRequest's error replies and the
 * AccountAccess view a host app uses.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.ZenreRen.VRBrowser.NcyGoogleUnityActivity;
import com.dordano.accountsdk.AccountAccess;
import com.dordano.accountsdk.HttpCallback;
import com.dordano.accountsdk.HttpRequest;
import com.dordano.accountsdk.NcyAccountApi;
import com.dordano.accountsdk.aidl.UserInfo;
import com.dordano.accountsdk.ui.InformationActivity;
import com.renravio.launcher.model.bean.Info;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import support.Answer;
import support.AppTest;

public class AccountApiTest extends AppTest {

    /**
     * Reads user[0] as soon as authorize returns, so it sees the profile only if the callback has
     * already run; otherwise, or with nobody signed in, it gives null. The one-element array lets
     * the anonymous class hand back a value.
     */
    private static UserInfo signedIn() {
        UserInfo[] user = new UserInfo[1];
        NcyAccountApi.authorize(new Answer() {
            @Override
            public void success(UserInfo userInfo) {
                user[0] = userInfo;
            }
        });
        return user[0];
    }

    @Test
    public void registerByPhoneWithTheSmsCode() throws Exception {
        String phone = newPhone();
        Answer sent = new Answer();
        NcyAccountApi.identify(phone, NcyAccountApi.IdentifyCode.REGISTER, sent);
        // No failure text means the code was sent, and the SMS text is expected to carry the app's
        // name.
        assertNull(sent.await().failure);
        assertTrue(sms(phone).contains(app.getString(com.dordano.accountsdk.R.string.app_name)));

        Answer wrong = new Answer();
        // Picks a code sure to differ from the real one: "111111" if the SMS holds "000000",
        // otherwise "000000".
        NcyAccountApi.register(phone, "000000".equals(codeIn(sms(phone))) ? "111111" : "000000", "password1", wrong);
        assertEquals("验证码错误", wrong.await().failure);
        UserInfo user = Answer.register(phone, "password1");
        assertTrue(user.id > 0);
        assertEquals(phone, user.phone);

        Answer again = new Answer();
        // Once registered, the phone can no longer get a register code, and the server answers
        // with its already-registered message.
        NcyAccountApi.identify(phone, NcyAccountApi.IdentifyCode.REGISTER, again);
        assertEquals("该手机号已注册", again.await().failure);
    }

    @Test
    public void loginKeepsAndAnnouncesAFinishedProfileOnly() throws Exception {
        String phone = newPhone();
        UserInfo user = Answer.register(phone, "password1");
        Answer first = new Answer();
        NcyAccountApi.login(phone, "password1", first);
        assertEquals(user.id, first.await().info.id);
        // A login right after registration answers with the profile, yet nobody is stored as
        // signed in.
        assertNull(signedIn());

        Answer done = new Answer();
        NcyAccountApi.modifyName(user.id, "Alice", done);
        done.await();
        // exit followed by init resets the API before logging in again with the now-named account.
        NcyAccountApi.exit();
        NcyAccountApi.init(app, "");
        Answer login = new Answer();
        NcyAccountApi.login(phone, "password1", login);
        assertEquals("Alice", login.await().info.nick);
        // With a nick set, the same login now stores the user as signed in.
        assertEquals(user.id, signedIn().id);
        // The login broadcast may be recorded after the answer arrives, so the test polls for it.
        waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(NcyAccountApi.BROADCAST, broadcast.getAction());
        assertEquals(NcyAccountApi.KEY_LOGIN, broadcast.getStringExtra("action"));
        assertEquals("Alice", ((UserInfo) broadcast.getParcelableExtra("data")).nick);
    }

    @Test
    public void thirdPartyLoginMakesOneAccountPerPlatformUser() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("object", "qq");
        // This platform id is unique to the run, so the first login creates a new account.
        params.put("id", "qq-" + newPhone());
        params.put("nick", "Bob");
        params.put("avatarAccess", "");
        params.put("signature", "");
        params.put("sex", "MALE");
        Answer first = new Answer();
        NcyAccountApi.login(params, first);
        assertEquals("Bob", first.await().info.nick);
        Answer second = new Answer();
        NcyAccountApi.login(params, second);
        // The same platform and id log in to the same account, and that account ends up signed in.
        assertEquals(first.info.id, second.await().info.id);
        assertEquals(first.info.id, signedIn().id);
    }

    @Test
    public void resetPasswordWithTheResetCode() throws Exception {
        String phone = newPhone();
        Answer.register(phone, "password1");
        Answer sent = new Answer();
        NcyAccountApi.identify(phone, NcyAccountApi.IdentifyCode.RESETPASSWORD, sent);
        assertNull(sent.await().failure);
        Answer done = new Answer();
        NcyAccountApi.resetPassword(phone, codeIn(sms(phone)), "password2", done);
        done.await();

        Answer old = new Answer();
        NcyAccountApi.login(phone, "password1", old);
        // The old password is now rejected with the wrong-password message, and the new one logs
        // in.
        assertEquals("密码错误", old.await().failure);
        Answer renewed = new Answer();
        NcyAccountApi.login(phone, "password2", renewed);
        assertEquals(phone, renewed.await().info.phone);
    }

    @Test
    public void changeProfileNickSexAndAvatar() throws Exception {
        UserInfo user = Answer.register(newPhone(), "password1");
        Answer both = new Answer();
        NcyAccountApi.modify(user.id, "Carol", NcyAccountApi.Gender.FEMALE, both);
        assertEquals("Carol", both.await().info.nick);
        assertEquals("FEMALE", both.info.sex);
        Answer name = new Answer();
        NcyAccountApi.modifyName(user.id, "Dave", name);
        assertEquals("Dave", name.await().info.nick);
        Answer sex = new Answer();
        NcyAccountApi.modifySex(user.id, NcyAccountApi.Gender.MALE, sex);
        assertEquals("MALE", sex.await().info.sex);
        assertEquals(user.id, signedIn().id);

        File image = new File(app.getCacheDir(), "avatar.jpg");
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(bytes);
        }
        Answer avatar = new Answer();
        // Uploads the file by path; the avatarAccess address in the reply must serve back exactly
        // these bytes.
        NcyAccountApi.modifyAvatar(image.getPath(), avatar);
        assertTrue(Arrays.equals(bytes, fetch(avatar.await().info.avatarAccess)));
    }

    @Test
    public void logoutForgetsTheUserAndExitLeavesTheApi() throws Exception {
        Answer none = new Answer();
        // Before anyone signs in, authorize ends in failure rather than a profile.
        NcyAccountApi.authorize(none);
        assertEquals("", none.failure);
        UserInfo user = Answer.register(newPhone(), "password1");
        Answer done = new Answer();
        // As in the login test, naming the account is what makes signedIn return it below.
        NcyAccountApi.modifyName(user.id, "Erin", done);
        done.await();
        assertEquals(user.id, signedIn().id);

        Answer logout = new Answer();
        NcyAccountApi.logout(user.id, logout);
        assertNull(logout.await().failure);
        // Polls, since the stored user may be cleared after the logout answer arrives.
        waitFor(() -> signedIn() == null);
        Answer unknown = new Answer();
        // An id a million above a fresh one is taken to be unknown, giving the account-missing
        // message.
        NcyAccountApi.logout(user.id + 1000000, unknown);
        assertEquals("账号不存在", unknown.await().failure);
        NcyAccountApi.exit();
        assertNull(NcyAccountApi.mContext);
    }

    private static String[] post(String url) {
        return request(false, url);
    }

    /**
     * On success, result[0] gets the content; on failure, result[0] gets the error code as text
     * and result[1] the message. The result is read straight after the call, so it relies on the
     * callback having already run.
     */
    private static String[] request(boolean get, String url) {
        String[] result = new String[2];
        HttpCallback callback = new HttpCallback() {
            @Override
            public void success(String content) {
                result[0] = content;
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                result[0] = Integer.toString(errorCode);
                result[1] = errorMsg;
            }
        };
        if (get) {
            new HttpRequest("", NcyAccountApi.mContext).get(url, new HashMap<>(), callback);
        } else {
            new HttpRequest("", NcyAccountApi.mContext).post(url, new HashMap<>(), callback);
        }
        return result;
    }

    @Test
    public void httpRequestErrorPaths() throws Exception {
        // Each check joins code and message. An error reported by the server keeps its own code
        // (1004), while a missing path gets -1 with the not-found text.
        assertEquals("1004 账号不存在", String.join(" ", post("https://api.launcher.example:9011/login")));
        assertEquals("-1 访问地址不存在...", String.join(" ", post("https://api.launcher.example:9011/nowhere")));
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        broken.start();
        try {
            assertEquals("-1 服务器异常，请稍后再试...", String.join(" ", post("http://127.0.0.1:" + broken.getAddress().getPort() + "/login")));
        } finally {
            broken.stop(0);
        }
        // Binding port 0 and then closing it gives a local port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals("-1 服务器异常，请稍后再试...", String.join(" ", request(true, "http://127.0.0.1:" + closed.getLocalPort() + "/login")));
        // With no telephony device id, a GET still reaches the server and gets the account-missing
        // reply.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        assertTrue(request(true, "https://api.launcher.example:9011/login")[0].contains("1004"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("-1 网络未连接，请检查网络设置...", String.join(" ", post("https://api.launcher.example:9011/login")));
    }

    @Test
    public void accountAccessForTheHost() throws Exception {
        AccountAccess access = AccountAccess.getInstanse();
        // isLogin follows Info: it turns true once Info holds a profile.
        assertFalse(access.isLogin());
        UserInfo user = Answer.register(newPhone(), "password1");
        user.nick = "Frank";
        user.sex = "MALE";
        Info.getInstance().setInfo(user);
        assertTrue(access.isLogin());
        // getUserInfo joins id, nick, phone and sex with "#", and more fields follow.
        assertTrue(access.getUserInfo().startsWith(user.id + "#Frank#" + user.phone + "#MALE#"));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        access.gotoUserInfo(caller);
        assertEquals(InformationActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
        access.gotoAccessActivity(caller);
        // gotoAccessActivity starts NcyGoogleUnityActivity and finishes the calling activity.
        assertEquals(NcyGoogleUnityActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
        assertTrue(caller.isFinishing());
    }
}
