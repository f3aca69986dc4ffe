// Android host stand-in (Robolectric shadow): no Android .so loads under Robolectric, so SoLoader is
// put in test mode instead of unpacking the app's native libraries.
package host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, int flags) {
        // context and flags are ignored.
        SoLoader.setInTestMode();
    }
}
