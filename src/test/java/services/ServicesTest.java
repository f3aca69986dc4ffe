/*
 * Tests the app's background pieces: the update service downloading an APK and offering to install
 * it, its failure paths, the headphone indicator started at boot, the SMS code receiver and the
 * WeChat entry activity. download runs one update end to end and returns the install intent, or
 * null when the service started none.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ZenreRen.VRBrowser.NcyGoogleUnityActivity;
import com.dordano.vrpeibanstar.wxapi.WXEntryActivity;
import com.renravio.launcher.localization.LocalPath;
import com.renravio.launcher.network.update.UpdateService;
import com.renravio.launcher.receiver.SMSBroadcastReceiver;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import de.beldatro.headphoneindicator.Autostart;
import de.beldatro.headphoneindicator.BackgroundService;
import de.beldatro.headphoneindicator.NotificationReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import support.AppTest;
import support.Sms;

public class ServicesTest extends AppTest {

    /**
     * UpdateService.downloading is static and shared by every test, so it is cleared first; start2
     * must set it before the service runs. Robolectric only records started services, so the
     * service is built from the recorded intent and run by hand while the test waits for the flag
     * to drop.
     */
    private Intent download(String url, String action) throws Exception {
        UpdateService.downloading = false;
        UpdateService.start2(app, url, action);
        assertTrue(UpdateService.downloading);
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        waitFor(() -> !UpdateService.downloading);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void updateDownloadsTheApkThenAsksToInstallIt() throws Exception {
        // The update action saves the file as ncy.apk under LocalPath.ROOT, with the full served
        // size of 256 × 1024 = 262144 bytes.
        Intent install = download("http://api.launcher.example:9011/files/app.apk", "update");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(LocalPath.ROOT + "/ncy.apk", install.getData().getPath());
        assertEquals(256 * 1024, new File(install.getData().getPath()).length());
    }

    @Test
    public void testDownloadIsSavedAsTheTestApk() throws Exception {
        Intent install = download("http://api.launcher.example:9011/files/app.apk", "test");
        assertEquals(LocalPath.VR_TEST + "/vr_test.apk", install.getData().getPath());
        assertTrue(new File(LocalPath.VR_TEST + "/vr_test.apk").exists());
    }

    @Test
    public void failedDownloadToastsAndRemovesThePartialFile() throws Exception {
        // Port 0 takes any free port on the loopback address; a backlog of one is enough for the
        // single download.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread cut = new Thread(() -> {
            try (Socket socket = server.accept()) {
                // Promises 100000 bytes but sends 20000, waits half a second, then closes with a
                // linger of 0, which resets the connection mid-body.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                socket.getOutputStream().write(new byte[20000]);
                socket.getOutputStream().flush();
                Thread.sleep(500);
                socket.setSoLinger(true, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        cut.start();
        try {
            assertNull(download("http://127.0.0.1:" + server.getLocalPort() + "/app.apk", "update"));
        } finally {
            server.close();
        }
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // Polled, since the partial file may be removed only after the toast.
        waitFor(() -> !new File(LocalPath.ROOT + "/ncy.apk").exists());
    }

    @Test
    public void missingFileAndUnmountedStorageFailWithoutInstalling() throws Exception {
        assertNull(download("http://api.launcher.example:9011/files/none.apk", "update"));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // With external storage unmounted the service starts no installer either.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(download("http://api.launcher.example:9011/files/app.apk", "update"));
    }

    @Test
    public void headphoneIndicatorFromBootShowsWhilePlugged() {
        new Autostart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric only records the service Autostart asked for, so the test creates one
        // itself.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A headset plug broadcast with state 1 posts the notification under NOTIFICATION_ID and
        // state 0 cancels it; each broadcast is delivered on the next idle.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(NotificationReceiver.NOTIFICATION_ID));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(NotificationReceiver.NOTIFICATION_ID));
        // Destroying the service must unregister its headset receiver.
        service.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
    }

    @Test
    public void smsCodeIsTheSixCharactersAfterTheColonOfTheAppsMessage() {
        String[] code = {null};
        SMSBroadcastReceiver receiver = new SMSBroadcastReceiver(c -> code[0] = c);
        // Messages without the app's bracketed tag are ignored, even with a code after a colon.
        receiver.onReceive(app, Sms.received("10690000", "【其他应用】验证码:654321"));
        assertNull(code[0]);
        // The code is at most six characters after the colon: here 123456 stops before the
        // full-width comma, and in the next message the shorter 1234 is taken whole.
        receiver.onReceive(app, Sms.received("10690000", "【VR浏览器】您的验证码:123456，5分钟内有效。"));
        assertEquals("123456", code[0]);
        receiver.onReceive(app, Sms.received("10690000", "【VR浏览器】验证码:1234"));
        assertEquals("1234", code[0]);
    }

    @Test
    public void weChatRequestBringsTheAppForwardAndAnExtendMessageIsToasted() {
        // wx_request get brings the main Unity activity forward; show toasts the wx_ext_info text.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("wx_request", "get")).setup().get();
        assertEquals(NcyGoogleUnityActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("wx_request", "show").putExtra("wx_ext_info", "room=42")).setup();
        assertEquals("room=42", ShadowToast.getTextOfLatestToast());
    }
}
