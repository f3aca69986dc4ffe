/*
 * Checks the stored-user rules and headphone gesture timing. The Info singleton is rebuilt from a
 * '#'-separated string under the preference key "infomation", written back on setInfo and removed
 * on clearInfo. Screens load the stored user when memory is empty, and the profile editor will not
 * close without a nick. The headphone test sends bursts of HEADSETHOOK presses through
 * Headphone.dispatchKey with chosen gaps and checks which gesture each burst yields.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.dordano.accountsdk.aidl.UserInfo;
import com.dordano.accountsdk.ui.AboutActivity;
import com.dordano.accountsdk.ui.ModifiedActivity;
import com.renravio.launcher.model.bean.Info;
import com.renravio.launcher.util.PrefsManager;

import java.util.ArrayList;
import java.util.List;

import ncy.lib.headphonelib.Headphone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import support.AppTest;

public class RulesTest extends AppTest {

    @Test
    public void infoIsKeptAsFiveOrNineHashFields() {
        // Five fields: id 7, name, phone, sex and avatar; signature, which only the longer form
        // carries, stays null.
        PrefsManager.getInstance().putString("infomation", "7#Ann#13800000000#FEMALE#http://a/b.jpg");
        Info.getInstance().initInfo();
        assertEquals(7, Info.getInstance().id);
        assertEquals("http://a/b.jpg", Info.getInstance().avatarAccess);
        assertNull(Info.getInstance().signature);

        // Nine fields: the empty fifth gives an empty avatar, the eighth "s" is sina and the empty
        // ninth gives signature "" rather than null.
        PrefsManager.getInstance().putString("infomation", "8#Bo#13900000000#MALE##q#w#s#");
        Info.getInstance().initInfo();
        assertEquals("", Info.getInstance().avatarAccess);
        assertEquals("s", Info.getInstance().sina);
        assertEquals("", Info.getInstance().signature);

        // Changing only the nick and saving rewrites the same nine-field layout with Cy in place
        // of Bo, empty fields kept.
        UserInfo user = Info.getInstance().getUserInfo();
        user.nick = "Cy";
        Info.getInstance().setInfo(user);
        assertEquals("8#Cy#13900000000#MALE##q#w#s#", PrefsManager.getInstance().getString("infomation", ""));
        Info.getInstance().clearInfo();
        assertFalse(Info.getInstance().hasLogin());
        assertFalse(PrefsManager.getInstance().contains("infomation"));
    }

    @Test
    public void screensLoadTheStoredUserWhenItIsNotInMemory() {
        // Stored but not loaded: hasLogin stays false until a screen starts.
        PrefsManager.getInstance().putString("infomation", "9#Di#13700000000#MALE#");
        assertFalse(Info.getInstance().hasLogin());
        Robolectric.buildActivity(AboutActivity.class).setup();
        assertTrue(Info.getInstance().hasLogin());
        assertEquals("Di", Info.getInstance().nick);
    }

    @Test
    public void profileEditorNickRules() {
        UserInfo user = new UserInfo();
        user.id = 10;
        // For this nick the editor shows an empty field with the hint "required", and back is
        // refused with the toast "please enter a nickname...".
        user.nick = "云漫游10";
        user.sex = "MALE";
        ModifiedActivity screen = Robolectric.buildActivity(ModifiedActivity.class,
                new Intent().putExtra("info", user)).setup().get();
        assertEquals("必填", ((android.widget.EditText) screen.findViewById(com.dordano.accountsdk.R.id.nick)).getHint().toString());
        screen.onBackPressed();
        assertEquals("请输入昵称...", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        user.nick = "Eve";
        Info.getInstance().setInfo(user);
        // Without an info extra the editor reads the Info singleton (nick Eve). The field is
        // filled, so there is no hint, and back finishes with RESULT_OK.
        screen = Robolectric.buildActivity(ModifiedActivity.class).setup().get();
        assertNull(((android.widget.EditText) screen.findViewById(com.dordano.accountsdk.R.id.nick)).getHint());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(ModifiedActivity.RESULT_OK, org.robolectric.Shadows.shadowOf(screen).getResultCode());
    }

    /**
     * Static and filled by press's callback, each entry as "event button".
     */
    private static final List<String> gestures = new ArrayList<>();

    /**
     * Sends `times` presses; a positive gap waits that many real milliseconds after each press,
     * which places presses inside or outside the detector's windows.
     */
    private static void press(int times, long gapMillis) throws Exception {
        for (int i = 0; i < times; i++) {
            Headphone.dispatchKey(KeyEvent.KEYCODE_HEADSETHOOK, null, (event, button) -> gestures.add(event + " " + button));
            if (gapMillis > 0) {
                long end = System.currentTimeMillis() + gapMillis;
                waitFor(() -> System.currentTimeMillis() >= end);
            }
        }
    }

    @Test
    public void headphoneSingleDoubleAndLongPressTiming() throws Exception {
        press(1, 0);
        waitFor(() -> gestures.size() == 1);
        assertEquals("SINGLE_CLICK ACCEPT_CLICK", gestures.get(0));

        // Two presses 200 ms apart still combine into one double click.
        press(1, 200);
        press(1, 0);
        waitFor(() -> gestures.size() == 2);
        assertEquals("DOUBLE_CLICK ACCEPT_CLICK", gestures.get(1));

        // 22 back-to-back presses are reported once, as a long press.
        press(22, 0);
        waitFor(() -> gestures.size() == 3);
        assertEquals("LONG_PRESS ACCEPT_CLICK", gestures.get(2));
        // Five quick presses after the long press produce no gesture within 600 ms.
        press(5, 0);
        long end = System.currentTimeMillis() + 600;
        waitFor(() -> System.currentTimeMillis() >= end);
        assertEquals(3, gestures.size());
        // A non-headset key is not handled and returns false.
        assertFalse(Headphone.dispatchKey(KeyEvent.KEYCODE_ENTER, null, null));
    }
}
