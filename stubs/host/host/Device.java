// Android host stand-in: what the phone and Android do before the app runs. The user has granted
// the manifest's permissions, the phone has a device id, a mounted storage card and a media
// provider, and Android binds WorkspotService to whoever asks for it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.chromium.content_shell_apk.WorkspotService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class Device {
    public static Application prepare() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("867530900000001");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // onBind runs once, here; unbinding never reaches onUnbind, which Android calls after the
        // last client leaves.
        WorkspotService service = Robolectric.buildService(WorkspotService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WorkspotService.class),
                service.onBind(new Intent(app, WorkspotService.class)));
        return app;
    }
}
