/*
 * Tests the profile screens against the account server: the editor shown after registering, the
 * profile page with its links and logout, and avatar changes from camera and album. Each test
 * signs in a fresh account through signedIn, builds one activity into screen, clicks its views,
 * then checks toasts, started intents (read through next), the Info singleton and, where a result
 * must last, the server itself.
 */
package screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZenreRen.VRBrowser.NcyGoogleUnityActivity;
import com.dordano.accountsdk.NcyAccountApi;
import com.dordano.accountsdk.R;
import com.dordano.accountsdk.aidl.UserInfo;
import com.dordano.accountsdk.ui.AboutActivity;
import com.dordano.accountsdk.ui.CropActvity;
import com.dordano.accountsdk.ui.FeedBackActivity;
import com.dordano.accountsdk.ui.InformationActivity;
import com.dordano.accountsdk.ui.LoginActivity;
import com.dordano.accountsdk.ui.ModifiedActivity;
import com.renravio.launcher.model.bean.Info;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import support.Answer;
import support.AppTest;

public class ProfileScreensTest extends AppTest {
    /**
     * Seven fixed bytes used as the picture; every avatar check compares the bytes read back with
     * this same array.
     */
    private static final byte[] PHOTO = {(byte) 0xff, (byte) 0xd8, 9, 8, 7, (byte) 0xff, (byte) 0xd9};

    private Activity screen;

    /**
     * Registers a new phone with password1; a non-null nick is then saved to the account with
     * MALE, and only on that path is the returned user put into Info here, which screens built
     * without an info extra read.
     */
    private UserInfo signedIn(String nick) throws Exception {
        UserInfo user = Answer.register(newPhone(), "password1");
        if (nick != null) {
            Answer named = new Answer();
            NcyAccountApi.modify(user.id, nick, NcyAccountApi.Gender.MALE, named);
            user = named.await().info;
            Info.getInstance().setInfo(user);
        }
        return user;
    }

    /**
     * Takes the oldest intent the screen started and removes it from Robolectric's queue, so
     * successive calls return successive starts, and null once none are left.
     */
    private Intent next() {
        return shadowOf(screen).getNextStartedActivity();
    }

    private static Uri photo(String path) throws Exception {
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PHOTO);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void profileEditorAfterRegisterNeedsANickThenSaves() throws Exception {
        // No nick, so the editor opens with an empty nick field showing the red required hint.
        UserInfo user = signedIn(null);
        screen = Robolectric.buildActivity(ModifiedActivity.class,
                new Intent().putExtra("info", user)).setup().get();
        EditText nick = screen.findViewById(R.id.nick);
        assertEquals("必填", nick.getHint().toString());
        assertEquals(Color.RED, nick.getCurrentHintTextColor());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.save).getVisibility());

        // Back with an empty nick only toasts a request for a nick; the screen stays open.
        screen.onBackPressed();
        assertEquals("请输入昵称...", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.go).performClick();
        // Item 1 of the gender dialog is the second choice, which the label shows as female and
        // which is saved as FEMALE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("女", ((TextView) screen.findViewById(R.id.gender)).getText().toString());
        nick.setText("typed");
        screen.findViewById(R.id.delete).performClick();
        assertEquals("", nick.getText().toString());
        nick.setText("Kate");
        screen.findViewById(R.id.save).performClick();
        // Saving goes through the account API and ends by finishing the screen, so the test drives
        // the looper until then.
        waitFor(screen::isFinishing);

        assertEquals("Kate", Info.getInstance().nick);
        assertEquals("FEMALE", Info.getInstance().sex);
        assertEquals(NcyGoogleUnityActivity.class.getName(), next().getComponent().getClassName());
        // A fresh login proves the nick was stored by the account service, not only in Info.
        Answer login = new Answer();
        NcyAccountApi.login(user.phone, "password1", login);
        assertEquals("Kate", login.await().info.nick);
    }

    @Test
    public void profileShowsTheUserLinksAndLogsOut() throws Exception {
        // signedIn saves MALE, so the gender icon must be the male drawable.
        UserInfo user = signedIn("Liam");
        screen = Robolectric.buildActivity(InformationActivity.class).setup().get();
        assertEquals("Liam", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.male, shadowOf(((ImageView) screen.findViewById(R.id.gender)).getDrawable()).getCreatedFromResId());
        assertEquals("个人资料", ((TextView) screen.findViewById(R.id.title)).getText().toString());

        // Each link starts exactly one activity, consumed in click order by next.
        screen.findViewById(R.id.modify).performClick();
        assertEquals(ModifiedActivity.class.getName(), next().getComponent().getClassName());
        screen.findViewById(R.id.about).performClick();
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());
        screen.findViewById(R.id.feedback).performClick();
        assertEquals(FeedBackActivity.class.getName(), next().getComponent().getClassName());

        screen.findViewById(R.id.logout_rl).performClick();
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags());
        assertTrue(screen.isFinishing());
        assertFalse(Info.getInstance().hasLogin());
        // Logout must also end the session on the server; each pass builds a new one-element array
        // the anonymous callback can write to, and passes once failed has set it to null by the
        // check.
        waitFor(() -> {
            UserInfo[] left = {user};
            NcyAccountApi.authorize(new Answer() {
                @Override
                public void failed(String s) {
                    left[0] = null;
                }
            });
            return left[0] == null;
        });
    }

    @Test
    public void avatarFromTheCameraIsCroppedUploadedAndKept() throws Exception {
        signedIn("Mia");
        screen = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // Item 0 of the avatar dialog is the camera; its capture intent carries the Uri the screen
        // reads the shot from.
        screen.findViewById(R.id.avatar_rl).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Plays the camera app: writes PHOTO where the screen asked the picture to go.
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(PHOTO);
        }

        // Null data, so the screen must find the shot through its own output Uri.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = next();
        assertEquals(CropActvity.class.getName(), crop.getComponent().getClassName());
        Uri shot = crop.getData();
        assertArrayEquals(PHOTO, java.nio.file.Files.readAllBytes(new File(shot.getPath()).toPath()));
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(shot));
        waitFor(() -> "上传头像成功".equals(ShadowToast.getTextOfLatestToast()));

        // After the upload Info holds the avatar's address on the server, and downloading it must
        // give back PHOTO.
        String avatar = Info.getInstance().avatarAccess;
        assertTrue(avatar, avatar.startsWith("http://api.launcher.example:9011/avatar/"));
        assertArrayEquals(PHOTO, fetch(avatar));
    }

    @Test
    public void avatarFromTheAlbumOnTheProfileEditor() throws Exception {
        signedIn("Noah");
        // No info extra here; the editor works from the user signedIn put into Info.
        screen = Robolectric.buildActivity(ModifiedActivity.class).setup().get();
        screen.findViewById(R.id.avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent album = next();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // Plays the gallery: the picked picture is a file in the app's cache directory.
        Uri picked = photo(app.getCacheDir() + "/picked.jpg");

        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = next();
        assertEquals(picked, crop.getData());
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> "上传头像成功".equals(ShadowToast.getTextOfLatestToast()));
        // With the nick already set, back now finishes the editor, unlike the empty nick in the
        // first test.
        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        assertArrayEquals(PHOTO, fetch(Info.getInstance().avatarAccess));
    }
}
