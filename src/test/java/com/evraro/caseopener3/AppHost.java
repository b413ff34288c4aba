package com.evraro.caseopener3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.appodeal.ads.Appodeal;
import com.evraro.caseopener3.activity.BaseActivity;
import com.evraro.caseopener3.activity.MainActivity;
import com.evraro.caseopener3.activity.StartActivity;
import com.firebase.ui.auth.SignInActivity;
import com.google.android.gms.games.Games;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone's part under Robolectric, for the start command and every test: the system creates the
 * app from the manifest (Robolectric does) with its content providers, sends the sticky connectivity broadcast, binds FileService
 * for real, runs the started IntentServices on their intents, registers the billing stand-in for the
 * billing intent, plays the sign-in screen, starts the activities that the app starts and hands back
 * their results, fires alarms that are due, runs the main looper until background work has settled,
 * and saves what is on screen as a PNG.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /** The started activities, the top last, each with who started it for which result. */
    private final List<Running> stack = new ArrayList<>();
    private FileService fileService;

    private static class Running {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Activity starter;
        int requestCode = -1;
        boolean resumed = true;
        boolean stopped;
        boolean handedOver;
    }

    public AppHost() {
        // The system creates the manifest's content providers as the process starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // One process a test: the servers start afresh, nobody is signed in.
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        FirebaseRemoteConfig.SERVER_VALUES.clear();
        Games.reset();
        Appodeal.reset();
        // The app's process-wide ad timers start afresh with the process.
        ReflectionHelpers.setStaticField(BaseActivity.class, "IS_FIRST_INTERSTITIAL_SHOWN", false);
        ReflectionHelpers.setStaticField(BaseActivity.class, "TIME_LAST_SHOWN_REWARDED_VIDEO", 0L);
        bind(FileService.class, new Intent(app, FileService.class));
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        bindBilling(billing, new BillingServiceStandIn());
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void bind(Class<? extends Service> cls, Intent intent) {
        Service service = Robolectric.buildService(cls, intent).create().get();
        if (service instanceof FileService) {
            fileService = (FileService) service;
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
    }

    /** Registers a billing service (the stand-in, or a paid one that a test makes) for the billing intent. */
    public void bindBilling(Intent intent, Service service) {
        service.onCreate();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", service.getClass().getName()), service.onBind(intent));
    }

    /** Launches the app from its launcher activity. */
    public StartActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setClassName(app, StartActivity.class.getName());
        }
        Running r = new Running();
        r.intent = intent;
        r.handedOver = true;
        return (StartActivity) start(r);
    }

    /** Launches the app and signs a player in on the sign-in screen; returns the main screen. */
    public MainActivity signIn(String name, String email) {
        launch();
        settle();
        return signInOn(next(SignInActivity.class), name, email);
    }

    /** Fills the sign-in screen in, taps Sign in and returns the main screen. */
    public MainActivity signInOn(SignInActivity signIn, String name, String email) {
        submit(signIn, name, email);
        return next(MainActivity.class);
    }

    /** Fills the sign-in screen in and taps Sign in. */
    public void submit(SignInActivity signIn, String name, String email) {
        ((TextView) signIn.findViewById(android.R.id.text1)).setText(name);
        ((TextView) signIn.findViewById(android.R.id.text2)).setText(email);
        signIn.findViewById(android.R.id.button1).performClick();
        settle();
    }

    /**
     * Starts the screens that the app asked for, in order, the last on top (an interstitial may come
     * with the screen that was asked for), and hands over the newest one of the class that was not
     * handed over yet.
     */
    public <T extends Activity> T next(Class<T> cls) {
        settle();
        List<Running> started = new ArrayList<>();
        Intent intent;
        while ((intent = comingScreen()) != null) {
            shadowOf(app).getNextStartedActivity();
            Running r = new Running();
            r.intent = intent;
            // The record is kept app-wide, newest first; the activity on top asked (a second sign-in leaves the first below).
            for (int i = stack.size() - 1; i >= 0 && r.starter == null; i--) {
                Activity asker = stack.get(i).controller.get();
                ShadowActivity.IntentForResult forResult = shadowOf(asker).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent == intent) {
                    shadowOf(asker).getNextStartedActivityForResult();
                    r.starter = asker;
                    r.requestCode = forResult.requestCode;
                }
            }
            started.add(0, r);
        }
        for (Running r : started) {
            start(r);
        }
        settle();
        List<Running> candidates = new ArrayList<>(stack);
        candidates.addAll(started);
        for (int i = candidates.size() - 1; i >= 0; i--) {
            Running r = candidates.get(i);
            if (!r.handedOver && r.controller.get().getClass() == cls) {
                r.handedOver = true;
                return cls.cast(r.controller.get());
            }
        }
        throw new AssertionError("expected " + cls.getSimpleName() + " to be started, got " + started.size() + " screens");
    }

    /** The newest screen of this app that the app asked for and that is not started yet, or null. */
    private Intent comingScreen() {
        Intent intent = shadowOf(app).peekNextStartedActivity();
        return intent != null && intent.getComponent() != null ? intent : null;
    }

    private Activity start(Running r) {
        Intent intent = r.intent;
        // CLEAR_TASK finishes the task's activities, CLEAR_TOP those from an earlier copy of this one up.
        int from = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 ? 0 : stack.size();
        for (int i = 0; i < stack.size() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i++) {
            if (stack.get(i).controller.get().getClass() == classOf(intent)) {
                from = Math.min(from, i);
            }
        }
        for (int i = from; i < stack.size(); i++) {
            stack.get(i).controller.get().finish();
        }
        Running covered = top();
        if (covered != null && covered.controller.get().isFinishing()) {
            covered = null;
        }
        if (covered != null && covered.resumed) {
            covered.controller.pause();
            covered.resumed = false;
        }
        r.controller = Robolectric.buildActivity(classOf(intent), delivered(intent)).setup();
        stack.add(r);
        // The new screen covers the one below, which the system then stops.
        if (covered != null && !covered.stopped) {
            covered.controller.stop();
            covered.stopped = true;
        }
        return r.controller.get();
    }

    /** The copy of an intent that the system hands over: it went through a Parcel, extras and all. */
    private Intent delivered(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(app.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Running top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The activity on top. */
    public Activity current() {
        return top().controller.get();
    }

    /** Presses Back on the activity on top. */
    public void back() {
        current().onBackPressed();
        settle();
    }

    /**
     * Runs the main looper, the started services, and finishes activities that finished, until the
     * background work (downloads, the time server, the services' threads) has settled.
     */
    public void settle() {
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean worked = runStartedServices() | closeFinished();
            if (worked || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            } else {
                quiet++;
                sleep(15);
            }
        }
    }

    /** Lets time pass on the main looper (animations, delayed posts), then settles. */
    public void advance(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean runStartedServices() {
        boolean worked = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            worked = true;
            if (intent.getComponent() == null) {
                continue; // a bound service found by its action: registered above
            }
            Class<?> cls = classOf(intent.getComponent());
            if (IntentService.class.isAssignableFrom(cls)) {
                // The system creates the service and hands it the intent; its worker thread runs it.
                Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().startCommand(0, 1);
            } else if (cls == FileService.class) {
                fileService.onStartCommand(intent, 0, 1);
            }
        }
        return worked;
    }

    private static Class<?> classOf(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops and destroys finished activities, handing their results to whoever asked. */
    private boolean closeFinished() {
        boolean worked = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Running r = stack.get(i);
            Activity activity = r.controller.get();
            if (!activity.isFinishing() || activity.isDestroyed()) {
                continue;
            }
            worked = true;
            stack.remove(i);
            if (r.resumed) {
                r.controller.pause();
            }
            if (!r.stopped) {
                r.controller.stop();
            }
            r.controller.destroy();
            if (r.starter != null && !r.starter.isDestroyed()) {
                // Delivered as the system does, to the fragment too if one asked.
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(r.starter).receiveResult(activity.getIntent(), shadow.getResultCode(), delivered(shadow.getResultIntent()));
            }
        }
        Running top = top();
        // A screen that the app has asked for comes on top instead (sign-out finishes Settings as StartActivity starts).
        if (worked && top != null && !top.resumed && !top.controller.get().isFinishing() && comingScreen() == null) {
            if (top.stopped) {
                top.controller.restart();
                top.stopped = false;
            }
            top.controller.resume();
            top.resumed = true;
        }
        return worked;
    }

    /** Presses Home: the activity on top stops and the app's process leaves the foreground. */
    public void home() {
        Running top = top();
        if (top.resumed) {
            top.controller.pause();
            top.resumed = false;
        }
        top.controller.stop();
        top.stopped = true;
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        settle();
    }

    /** Takes the network away or gives it back, and sends the sticky connectivity broadcast as the system does. */
    public void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a network the phone has no active network at all.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** Fires the alarms that are due at the given wall-clock time, as the alarm service would. */
    public int fireAlarmsDueBy(long wallTime) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime <= wallTime) {
                alarms.fireAlarm(alarm);
                fired++;
            }
        }
        settle();
        return fired;
    }

    /** Saves what the activity shows as a PNG under target/screens (GraphicsMode NATIVE draws it). */
    public File screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
