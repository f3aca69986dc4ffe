/*
 * Tests the register and reset-password screens against the account server: the SMS code request
 * and its sixty-second countdown, filling the code from an incoming SMS, the input and agreement
 * checks, the exit dialog, third-party sign-in and a full password reset. The type and text
 * helpers read from screen, so each test assigns it first.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dordano.accountsdk.NcyAccountApi;
import com.dordano.accountsdk.R;
import com.dordano.accountsdk.aidl.UserInfo;
import com.dordano.accountsdk.ui.LoginActivity;
import com.dordano.accountsdk.ui.ModifiedActivity;
import com.dordano.accountsdk.ui.RegisterActivity;
import com.dordano.accountsdk.ui.ResetPasswordActivity;
import com.dordano.accountsdk.ui.WebActivity;
import com.renravio.launcher.model.bean.Info;
import com.renravio.launcher.network.ApiUrls;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import support.Answer;
import support.AppTest;
import support.Sms;

public class RegisterScreenTest extends AppTest {
    private android.app.Activity screen;

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Works for any TextView, which includes buttons such as verify_code, whose label the
     * countdown changes.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void registerWithTheCodeFromTheSmsOpensTheProfileEditor() throws Exception {
        String phone = newPhone();
        screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(R.id.phone, phone);
        screen.findViewById(R.id.verify_code).performClick();
        // The code request is asynchronous; its success toast means the server has sent the SMS
        // the next lines read.
        waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));

        // Delivers the server's last SMS to this phone as an SMS_RECEIVED broadcast; idling the
        // main looper lets the screen's receiver run and fill the code field.
        app.sendBroadcast(Sms.received("10690000", sms(phone)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(codeIn(sms(phone)), text(R.id.code));
        type(R.id.password, "password1");
        // The agreement must be ticked first, or register only toasts that it was not agreed.
        screen.findViewById(R.id.agree).performClick();
        screen.findViewById(R.id.register).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(ModifiedActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(phone, ((UserInfo) editor.getParcelableExtra("info")).phone);
        shadowOf(screen).receiveResult(editor, RegisterActivity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sendCodeCountsDownSixtySeconds() throws Exception {
        screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Ten digits fail the phone check, so err_phone shows.
        type(R.id.phone, "1380000000");
        screen.findViewById(R.id.verify_code).performClick();
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.err_phone).getVisibility());
        type(R.id.phone, newPhone());
        screen.findViewById(R.id.verify_code).performClick();
        waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.findViewById(R.id.verify_code).isClickable());

        // idleFor moves the looper's clock one second at a time: after 1 s the label reads 59s,
        // after 1 + 58 = 59 s it reads 1s, and after the 60th second it is restored and clickable
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s后重新发送", text(R.id.verify_code));
        for (int second = 0; second < 58; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("1s后重新发送", text(R.id.verify_code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("发送验证码", text(R.id.verify_code));
        assertTrue(screen.findViewById(R.id.verify_code).isClickable());
    }

    @Test
    public void agreementPasswordWrongCodeBackAndProtocol() throws Exception {
        screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(R.id.phone, newPhone());
        // Seven characters fail the password check; the nine-character password1 passes.
        type(R.id.password, "1234567");
        screen.findViewById(R.id.register).performClick();
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.err_password).getVisibility());
        type(R.id.password, "password1");
        screen.findViewById(R.id.register).performClick();
        assertEquals("您未同意协议", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.agree).performClick();
        // No code was requested for this phone, so 123456 is refused; register is disabled while
        // the request is pending and enabled again once the error toast comes.
        type(R.id.code, "123456");
        screen.findViewById(R.id.register).performClick();
        assertFalse(screen.findViewById(R.id.register).isClickable());
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.register).isClickable());

        screen.findViewById(R.id.protocl).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(ApiUrls.protocolUrl, web.getStringExtra("web"));

        // Back only asks for confirmation; the screen finishes after the positive button and an
        // idle of the main looper.
        screen.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出注册？", shadowOf(ask).getMessage().toString());
        assertFalse(screen.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thirdPartySignInFromTheRegisterScreen() throws Exception {
        screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Signs the ShareSDK Wechat platform in with a profile for a fresh id and nick Jack; the
        // finally resets it to null so later tests see no signed-in platform.
        ShareSDK.signIn(Wechat.NAME, new PlatformDb("wx-" + newPhone(), "Jack", "", null));
        try {
            screen.findViewById(R.id.weixin).performClick();
            waitFor(screen::isFinishing);
        } finally {
            ShareSDK.signIn(Wechat.NAME, null);
        }
        // The account made from the platform profile lands in Info with its nick, and with MALE as
        // sex.
        assertEquals("Jack", Info.getInstance().nick);
        assertEquals("MALE", Info.getInstance().sex);
    }

    @Test
    public void resetPasswordThenBackToLogin() throws Exception {
        String phone = newPhone();
        Answer.register(phone, "password1");
        screen = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // An eleven-digit number starting 199 still fails the phone check, so the check is not on
        // length alone.
        type(R.id.phone, "19900000000");
        screen.findViewById(R.id.verify_code).performClick();
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.err_phone).getVisibility());
        type(R.id.phone, phone);
        screen.findViewById(R.id.verify_code).performClick();
        waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // The code is typed by hand from the server's SMS, with no broadcast this time.
        type(R.id.code, codeIn(sms(phone)));
        type(R.id.password, "short");
        screen.findViewById(R.id.confirm).performClick();
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.err_password).getVisibility());
        type(R.id.password, "password2");
        screen.findViewById(R.id.confirm).performClick();
        waitFor(screen::isFinishing);

        // Success toasts, finishes the screen and starts the login screen, where the new password
        // must now work.
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Answer login = new Answer();
        NcyAccountApi.login(phone, "password2", login);
        assertEquals(phone, login.await().info.phone);
    }
}
