/*
 * Checks the about, feedback and plain web screens. The about screen shows the version and three
 * string resources. The feedback screen loads the feedback URL with JavaScript on and turns page
 * alerts into native dialogs, closing itself when the alert text holds a '#'. The web screen loads
 * the URL passed in its "web" extra.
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
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.dordano.accountsdk.R;
import com.dordano.accountsdk.ui.AboutActivity;
import com.dordano.accountsdk.ui.FeedBackActivity;
import com.dordano.accountsdk.ui.WebActivity;
import com.renravio.launcher.network.ApiUrls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import support.AppTest;

public class InfoScreensTest extends AppTest {

    @Test
    public void aboutShowsTheVersionAndTheThreeTexts() {
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0", ((TextView) screen.findViewById(R.id.version)).getText().toString());
        assertEquals(screen.getString(R.string.about_introduce), ((TextView) screen.findViewById(R.id.introduce)).getText().toString());
        assertEquals(screen.getString(R.string.about_feedback), ((TextView) screen.findViewById(R.id.feedback)).getText().toString());
        assertEquals(screen.getString(R.string.about_right), ((TextView) screen.findViewById(R.id.right)).getText().toString());
    }

    /**
     * Raises a page alert through the WebView's chrome client and checks the dialog shows the
     * message with '#' removed. It then presses OK and returns whether that confirmed the
     * JsResult; for example "thanks for your feedback#" is shown without the '#'.
     */
    private static boolean alert(WebView page, String message) {
        boolean[] confirmed = {false};
        // The receiver sets confirmed when the JsResult is confirmed.
        JsResult result = new JsResult(r -> confirmed[0] = true);
        shadowOf(page).getWebChromeClient().onJsAlert(page, ApiUrls.feedbackUrl, message, result);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message.replace("#", ""), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the click, such as finishing, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return confirmed[0];
    }

    @Test
    public void feedbackPageAlertsAreDialogsAndAHashClosesTheScreen() {
        FeedBackActivity screen = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        WebView page = screen.findViewById(R.id.feedback);
        assertEquals(ApiUrls.feedbackUrl, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());

        // A message without '#' is confirmed and leaves the screen open; one ending in '#' is
        // confirmed and finishes the screen.
        assertTrue(alert(page, "请填写内容"));
        assertFalse(screen.isFinishing());
        assertTrue(alert(page, "感谢您的反馈#"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void webScreenShowsThePageOfItsExtra() {
        WebActivity screen = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("web", ApiUrls.protocolUrl)).setup().get();
        assertEquals(ApiUrls.protocolUrl, shadowOf((WebView) screen.findViewById(R.id.web)).getLastLoadedUrl());
    }
}
