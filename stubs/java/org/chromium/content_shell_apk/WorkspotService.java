// Stand-in for the Chromium content shell's WorkspotService (not served by any registry): a bound
// service whose binder `a` hands back the service.
package org.chromium.content_shell_apk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class WorkspotService extends Service {
    public class a extends Binder {
        public WorkspotService a() {
            return WorkspotService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("WorkspotService", "bound");
        return new a();
    }

    @Override
    public void onDestroy() {
        Log.i("WorkspotService", "stopped");
        super.onDestroy();
    }
}
