package com.melravio.melravio;

import android.os.Environment;
import android.provider.Settings;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.database.DBHelper;
import com.melravio.melravio.database.DBManager;
import com.melravio.melravio.service.DownloadTourService;
import com.melravio.server.StubServer;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app as the host device starts it: a device has an ANDROID_ID before any app runs, which
 * Robolectric's settings leave unset, and a device without Play services binds none of its
 * services, where Robolectric would connect them with no binder (robolectric.properties names
 * this application). The app's server, here its stand-in (stubs/server), runs before the app starts.
 * Each test is a new process of the app: the app's static state starts as declared, not as the
 * previous test left it in the shared sandbox.
 */
public class HostApp extends MyApp {

    private static final Class<?>[] PROCESS_STATE = {MyApp.class, DBManager.class, DBHelper.class,
            DownloadTourService.class};
    private static Map<Field, Object> initialState;

    @Override
    public void onCreate() {
        newProcess();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // a device's shared storage is mounted; Robolectric reports it removed
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubServer.start();
        super.onCreate();
    }

    private static void newProcess() {
        try {
            if (initialState == null) {
                initialState = new HashMap<>();
                for (Class<?> c : PROCESS_STATE) {
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                            f.setAccessible(true);
                            initialState.put(f, f.get(null));
                        }
                    }
                }
            }
            for (Map.Entry<Field, Object> e : initialState.entrySet()) {
                e.getKey().set(null, e.getValue());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
