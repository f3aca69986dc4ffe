/*
 * Drives the login screen through its fields and buttons and follows where it navigates. Helpers
 * fill text fields, read error-label visibility, read the resource a view's image or background
 * came from, and consume the next started activity. Each test creates accounts through the account
 * API with a new phone number. After login the screen opens the browser when the account has a
 * nick and the profile editor when it has none. Third-party sign-in depends on platform data
 * placed in ShareSDK.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZenreRen.VRBrowser.NcyGoogleUnityActivity;
import com.dordano.accountsdk.NcyAccountApi;
import com.dordano.accountsdk.R;
import com.dordano.accountsdk.aidl.UserInfo;
import com.dordano.accountsdk.ui.AboutActivity;
import com.dordano.accountsdk.ui.FeedBackActivity;
import com.dordano.accountsdk.ui.LoginActivity;
import com.dordano.accountsdk.ui.ModifiedActivity;
import com.dordano.accountsdk.ui.RegisterActivity;
import com.dordano.accountsdk.ui.ResetPasswordActivity;
import com.renravio.launcher.model.bean.Info;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import support.Answer;
import support.AppTest;

public class LoginScreenTest extends AppTest {
    /**
     * Set by open and read by every helper, so open must run first.
     */
    private LoginActivity screen;

    private LoginActivity open() {
        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return screen;
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * ImageViews are judged by their drawable and other views by their background; the result is
     * the drawable's resource id.
     */
    private int drawn(int id) {
        View view = screen.findViewById(id);
        return view instanceof ImageView ? shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()
                : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Consumes the next started activity, so successive calls see later starts; null when none is
     * left.
     */
    private String next() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Registers with "password1", then sets the nick and waits for that reply, so a later login
     * sees a finished profile.
     */
    private static UserInfo namedAccount(String phone, String nick) throws Exception {
        UserInfo user = Answer.register(phone, "password1");
        Answer named = new Answer();
        NcyAccountApi.modifyName(user.id, nick, named);
        named.await();
        return user;
    }

    @Test
    public void loginWithAFinishedProfileOpensTheBrowser() throws Exception {
        String phone = newPhone();
        UserInfo user = namedAccount(phone, "Hank");
        open();
        type(R.id.phone, phone);
        type(R.id.password, "password1");
        screen.findViewById(R.id.login).performClick();
        waitFor(screen::isFinishing);

        // A successful login fills the Info singleton with the account's id and nick.
        assertEquals(user.id, Info.getInstance().id);
        assertEquals("Hank", Info.getInstance().nick);
        assertEquals(NcyGoogleUnityActivity.class.getName(), next());
    }

    @Test
    public void loginWithoutANickOpensTheProfileEditor() throws Exception {
        String phone = newPhone();
        Answer.register(phone, "password1");
        open();
        type(R.id.phone, phone);
        type(R.id.password, "password1");
        screen.findViewById(R.id.login).performClick();
        // The editor starts without the login screen finishing, so the test waits on the started
        // activity instead.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(ModifiedActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the logged-in user, phone included, in the "info" extra.
        assertEquals(phone, ((UserInfo) editor.getParcelableExtra("info")).phone);
        assertFalse(screen.isFinishing());
        // A cancelled editor logs nobody in; clicking login again opens the editor again.
        shadowOf(screen).receiveResult(editor, Activity.RESULT_CANCELED, null);
        screen.findViewById(R.id.login).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ModifiedActivity.class.getName(), next());
    }

    @Test
    public void phoneAndPasswordRulesShowTheirLabels() {
        open();
        // With both values wrong, only the phone label shows.
        type(R.id.phone, "12800000000");
        type(R.id.password, "short");
        screen.findViewById(R.id.login).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.err_phone));
        assertEquals(View.INVISIBLE, visibility(R.id.err_password));

        // Editing hides the label until the next click; a 10-digit number is rejected as well.
        type(R.id.phone, "1380000000");
        assertEquals(View.INVISIBLE, visibility(R.id.err_phone));
        screen.findViewById(R.id.login).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.err_phone));

        // The 147 number passes, so the 5-character password is now flagged; a 21-character one is
        // flagged too.
        type(R.id.phone, "14700000000");
        screen.findViewById(R.id.login).performClick();
        assertEquals(View.INVISIBLE, visibility(R.id.err_phone));
        assertEquals(View.VISIBLE, visibility(R.id.err_password));
        type(R.id.password, "123456789012345678901");
        assertEquals(View.INVISIBLE, visibility(R.id.err_password));
        screen.findViewById(R.id.login).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.err_password));
    }

    @Test
    public void iconsButtonColourAndShowPassword() {
        open();
        // The person icon and login button start grey.
        assertEquals(R.drawable.login_person_grey, drawn(R.id.person));
        assertEquals(R.drawable.grey_bg, drawn(R.id.login));
        type(R.id.phone, "13800000000");
        assertEquals(R.drawable.login_person_pink, drawn(R.id.person));
        assertEquals(R.drawable.grey_bg, drawn(R.id.login));
        // Three spaces leave the lock grey while the button already turns pink, so the two count
        // whitespace-only text differently.
        type(R.id.password, "   ");
        assertEquals(R.drawable.lock_grey, drawn(R.id.lock));
        assertEquals(R.drawable.pink_bg, drawn(R.id.login));
        type(R.id.password, "secret12");
        assertEquals(R.drawable.lock_pink, drawn(R.id.lock));

        EditText password = screen.findViewById(R.id.password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Each eye click flips the field between hidden and visible text.
        screen.findViewById(R.id.eye).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        screen.findViewById(R.id.eye).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void oneRequestAtATimeAndAFailureAllowsAnother() throws Exception {
        String phone = newPhone();
        Answer.register(phone, "password1");
        open();
        type(R.id.phone, phone);
        type(R.id.password, "wrongpass");
        screen.findViewById(R.id.login).performClick();
        // The second click, made while the first request is pending, sends nothing new and shows
        // "logging in...".
        screen.findViewById(R.id.login).performClick();
        assertEquals("登录中...", ShadowToast.getTextOfLatestToast());

        // After "wrong password" another attempt is allowed; the account has no nick, so it ends
        // at the editor.
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(R.id.password, "password1");
        screen.findViewById(R.id.login).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ModifiedActivity.class.getName(), next());
    }

    @Test
    public void linksOpenRegisterResetFeedbackAndAbout() {
        open();
        screen.findViewById(R.id.feedback).performClick();
        assertEquals(FeedBackActivity.class.getName(), next());
        screen.findViewById(R.id.about).performClick();
        assertEquals(AboutActivity.class.getName(), next());
        // Reset finishes the login screen; register does the same to a freshly opened one.
        screen.findViewById(R.id.reset).performClick();
        assertEquals(ResetPasswordActivity.class.getName(), next());
        assertTrue(screen.isFinishing());
        open().findViewById(R.id.register).performClick();
        assertEquals(RegisterActivity.class.getName(), next());
        assertTrue(screen.isFinishing());
        assertEquals("登录", ((TextView) screen.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void thirdPartySignInNeedsThePlatformsApp() throws Exception {
        // Without platform data, the weibo button shows the toast "app not installed".
        open().findViewById(R.id.weibo).performClick();
        waitFor(() -> "未安装该应用".equals(ShadowToast.getTextOfLatestToast()));

        // Seeds QQ data: an id built from a new phone number, nick Ivy, an avatar URL and gender
        // "f". The finally block clears it so later tests see no platform app.
        ShareSDK.signIn(QQ.NAME, new PlatformDb("qq-" + newPhone(), "Ivy", "http://api.launcher.example:9011/protocol", "f"));
        try {
            screen.findViewById(R.id.qq).performClick();
            waitFor(screen::isFinishing);
        } finally {
            ShareSDK.signIn(QQ.NAME, null);
        }
        assertEquals("Ivy", Info.getInstance().nick);
        // The platform's "f" is stored as sex FEMALE, and the browser opens.
        assertEquals("FEMALE", Info.getInstance().sex);
        assertEquals(NcyGoogleUnityActivity.class.getName(), next());
    }
}
