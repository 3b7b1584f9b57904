package com.melravio.melravio;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.database.DBHelper;
import com.melravio.melravio.database.DBManager;
import com.melravio.melravio.service.DownloadTourService;
import com.melravio.server.StubServer;
import com.facebook.FacebookSdk;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app as the host device starts it: a device has an ANDROID_ID before any app runs, which
 * Robolectric's settings leave unset, its storage is mounted with 2 GB free, and a device with the
 * Play Store but without Play services binds none of its services, where Robolectric would connect them with no binder
 * (robolectric.properties names this application). The app's server, here its stand-in (stubs/server), runs before the app starts.
 * Each test is a new process of the app: the app's static state starts as declared, not as the
 * previous test left it in the shared sandbox.
 */
public class HostApp extends MyApp {

    private static final Class<?>[] PROCESS_STATE = {MyApp.class, DBManager.class, DBHelper.class,
            DownloadTourService.class};
    /** The Branch SDK's singletons (some of its classes are package-private), which hold the old app's context. */
    private static final String[] LIBRARY_STATE = {"io.branch.referral.Branch", "io.branch.referral.PrefHelper",
            "io.branch.referral.ServerRequestQueue", "io.branch.referral.DeviceInfo",
            "io.branch.referral.BranchViewHandler"};
    private static Map<Field, Object> initialState;

    @Override
    public void onCreate() {
        newProcess();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // the Play Store, whose framework delivers GCM, is installed; Play services are not
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        Shadows.shadowOf(getPackageManager()).installPackage(playStore);
        // the normal permissions of the manifest, which a device grants at install
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK);
        StubServer.start();
        // Facebook's background work (Branch's deferred app link check asks graph.facebook.com) starts after the
        // main thread's current step, as the network round trip outlasts it on a device; here the unknown host
        // fails at once, before Branch has queued the session request that waits for it.
        FacebookSdk.setExecutor(work -> new Handler(Looper.getMainLooper())
                .post(() -> AsyncTask.THREAD_POOL_EXECUTOR.execute(work)));
        super.onCreate();
    }

    private static void newProcess() {
        try {
            if (initialState == null) {
                initialState = new HashMap<>();
                List<Class<?>> classes = new ArrayList<>(Arrays.asList(PROCESS_STATE));
                for (String name : LIBRARY_STATE) {
                    classes.add(Class.forName(name));
                }
                for (Class<?> c : classes) {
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
        } catch (IllegalAccessException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
