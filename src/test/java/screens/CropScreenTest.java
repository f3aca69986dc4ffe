/*
 * Exercises the avatar crop screen with a real bitmap: a 1000×1000 blue PNG is written to the
 * cache and opened through the intent's data URI. Native graphics mode makes compression and
 * decoding real. The fixed 400×700 dp xhdpi screen fixes the view size that the crop square
 * depends on. One test drags the image, saves and checks the returned JPEG; the other leaves
 * through back.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dordano.accountsdk.R;
import com.dordano.accountsdk.ui.CropActvity;
import com.zaldedor.crop.CropZoomImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import support.AppTest;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class CropScreenTest extends AppTest {

    private CropActvity open() throws Exception {
        Bitmap image = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropActvity screen = Robolectric.buildActivity(CropActvity.class,
                new Intent().setData(Uri.fromFile(file))).setup().get();
        // Runs posted work so the image is loaded and laid out before the test reads the view.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Down and event times are both now; a single pointer with no meta state.
     */
    private static void touch(CropZoomImageView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dragThenSaveTheSquareAsJpeg() throws Exception {
        CropActvity screen = open();
        CropZoomImageView image = screen.findViewById(R.id.iv_crop);
        float left = image.getMatrixRectF().left;
        // A horizontal drag of 50 (300 to 350) moves the image's left edge by 50 px; the vertical
        // 20 is not checked.
        touch(image, MotionEvent.ACTION_DOWN, 300, 300);
        touch(image, MotionEvent.ACTION_MOVE, 350, 320);
        touch(image, MotionEvent.ACTION_UP, 350, 320);
        assertEquals(left + 50, image.getMatrixRectF().left, 0.01);

        screen.findViewById(R.id.save).performClick();
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File saved = new File(shadow.getResultIntent().getData().getPath());
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(2, in.read(head));
        }
        // FF D8 is the JPEG start-of-image marker, so the saved file is a JPEG although the source
        // was PNG.
        assertEquals((byte) 0xff, head[0]);
        assertEquals((byte) 0xd8, head[1]);
        Bitmap square = BitmapFactory.decodeFile(saved.getPath());
        // The square is 400 px narrower than the view, so an 800 px view gives 400×400, and its
        // width equals its height.
        assertEquals(image.getWidth() - 400, square.getWidth());
        assertEquals(square.getWidth(), square.getHeight());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backCancelsWithoutAnImage() throws Exception {
        CropActvity screen = open();
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // Back returns no intent at all.
        assertNull(shadowOf(screen).getResultIntent());
    }
}
