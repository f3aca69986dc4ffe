package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts as a new process would: the app's singletons are dropped, the phone is prepared
 * as the host does it (host.Device). The stand-in server must be running (README).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void newProcess() throws Exception {
        // Static instances are named by class and field, so a renamed field fails every test in
        // setup. Nulling them makes the app build new ones, as in a new process.
        for (String singleton : new String[] {"com.renravio.launcher.util.PrefsManager.mInstance",
                "com.renravio.launcher.network.ApiClient.instance", "com.renravio.launcher.model.bean.Info.mInstance",
                "com.dordano.accountsdk.authentication.Authorize.mInstance"}) {
            int dot = singleton.lastIndexOf('.');
            Field field = Class.forName(singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        // Messages to Unity are kept in a static list, which is cleared so each test sees only its
        // own.
        UnityPlayer.messages.clear();
        app = host.Device.prepare();
    }

    /** Runs the main looper, its clock keeping up with real time, until done answers true (10 s at most). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Sleeps and advances the looper clock by the same 20 ms, so app timers keep pace with
        // answers arriving on other threads. Fails after 10 s, and the final idle runs whatever
        // the last step posted.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String newPhone() {
        // Gives 138 plus eight zero-padded digits, always 11 digits in all: 42 gives 13800000042.
        return "138" + String.format("%08d", new Random().nextInt(100000000));
    }

    public static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The last SMS the stand-in server sent to phone: what the phone's inbox shows. */
    public static String sms(String phone) throws Exception {
        return new String(fetch("http://api.launcher.example:9011/sms?phone=" + phone), StandardCharsets.UTF_8);
    }

    public static String codeIn(String sms) {
        // Takes six characters after the first colon, so "验证码:123456，…" gives 123456. Throws when
        // fewer than six follow, and with no colon it takes the first six.
        return sms.substring(sms.indexOf(':') + 1, sms.indexOf(':') + 7);
    }
}
