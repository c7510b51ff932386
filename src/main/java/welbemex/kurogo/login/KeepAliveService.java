/*
 * A bound service whose onBind hands every client the same static Binder, which has no methods of
 * its own.
 */
package welbemex.kurogo.login;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {
    
    public static final Binder binder = new Binder();
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
