package com.zalvono.livecam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: starts the launcher activity, then each
 * activity that the app starts, with the intent that the app gave, hands results back to the
 * activity that asked for them, and destroys what the app finishes. Services that the app starts or
 * binds are created as the system would.
 */
public class AppDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Screen> stack = new ArrayDeque<>();
    private final List<ServiceController<? extends Service>> waiting = new ArrayList<>();
    private final List<ServiceController<? extends Service>> created = new ArrayList<>();
    private int boundCount;
    private int unboundCount;
    private final Set<View> surfaces = new HashSet<>();

    public AppDriver() {
        unboundCount = shadowOf(app).getUnboundServiceConnections().size();
        prepareServices();
    }

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** Starts the activity that the manifest names as the launcher and runs until the app rests. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        start(main, null, -1);
        return settle();
    }

    /** The activity on top, or null when the app has none left. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** The user allows what the top activity asked for, as the system's permission dialog. */
    public void allowPermissions() {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Ends every activity, as the system does when the app's task is closed. */
    public void closeAll() {
        while (!stack.isEmpty()) {
            stack.pop().controller.pause().stop().destroy();
        }
        serveServices();
    }

    /** Runs the app (main looper and background work) until nothing changes for a while. */
    public Activity settle() {
        runUntil(() -> false, 400);
        return top();
    }

    /** Runs the app until the condition holds; fails after the timeout. */
    public Activity waitFor(BooleanSupplier condition, long timeoutMs) {
        if (!runUntil(condition, timeoutMs)) {
            throw new AssertionError("timed out; on top: " + top());
        }
        return top();
    }

    /** Runs the app until an activity of the given class is on top. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> activityClass, long timeoutMs) {
        return (T) waitFor(() -> activityClass.isInstance(top()), timeoutMs);
    }

    private boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean changed = step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (!changed) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /** Starts what the app started and closes what it finished; true when anything changed. */
    private boolean step() {
        boolean changed = false;
        serveServices();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Activity caller = top();
            int requestCode = -1;
            if (caller != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(caller).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(started)) {
                    requestCode = shadowOf(caller).getNextStartedActivityForResult().requestCode;
                }
            }
            start(started, caller, requestCode);
            changed = true;
        }
        if (top() != null) {
            changed |= createSurfaces(top().getWindow().getDecorView());
        }
        for (Screen screen : stack.toArray(new Screen[0])) {
            Activity activity = screen.controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                close(screen);
                changed = true;
            }
        }
        return changed;
    }

    /** Each SurfaceView shown gets its surface, as the system creates it; true when one did. */
    private boolean createSurfaces(View view) {
        if (view instanceof SurfaceView && view.isShown() && surfaces.add(view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            return true;
        }
        boolean created = false;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                created |= createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
        return created;
    }

    private void start(Intent intent, Activity caller, int requestCode) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("[host] nothing handles " + intent);
            return;
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Intent target = new Intent(intent).setComponent(
                new ComponentName(app.getPackageName(), info.activityInfo.name));
        if (!stack.isEmpty()) {
            stack.peek().controller.pause().stop();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().controller.destroy();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, target);
        stack.push(new Screen(controller, caller, requestCode));
        // the services that a step binds are there before the looper hands their binder over
        controller.create();
        serveServices();
        controller.start();
        serveServices();
        controller.postCreate(null).resume();
        serveServices();
        controller.visible();
    }

    /**
     * Services the app binds wait constructed, their binders registered, and are created when
     * bound and destroyed when unbound; services the app starts are created and get the command.
     */
    private void serveServices() {
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        while (connections.size() > boundCount) {
            boundCount++;
            for (ServiceController<? extends Service> service : waiting) {
                if (!created.contains(service)) {
                    service.get().onCreate();
                    created.add(service);
                }
            }
        }
        while (shadowOf(app).getUnboundServiceConnections().size() > unboundCount) {
            unboundCount++;
            for (ServiceController<? extends Service> service : new ArrayList<>(created)) {
                service.destroy();
                created.remove(service);
                waiting.remove(service);
                prepare(service.get().getClass());
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = serviceClass(app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
            // Robolectric lists each bind as a start too: a bound service is created by its bind
            if (waiting.stream().noneMatch(service -> service.get().getClass() == serviceClass)) {
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Registers the binder of each service in the manifest that hands one out. */
    private void prepareServices() {
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                prepare(serviceClass(info.name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void prepare(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        ServiceController<? extends Service> service = Robolectric.buildService(serviceClass, intent);
        IBinder binder = service.get().onBind(intent);
        if (binder != null) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            waiting.add(service);
        }
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void close(Screen screen) {
        boolean wasTop = stack.peek() == screen;
        stack.remove(screen);
        Activity activity = screen.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        if (!activity.isDestroyed()) {
            screen.controller.pause().stop().destroy();
        }
        if (screen.caller != null && screen.requestCode >= 0 && !screen.caller.isDestroyed()) {
            shadowOf(screen.caller).callOnActivityResult(screen.requestCode, shadow.getResultCode(),
                    shadow.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            stack.peek().controller.restart().resume();
        }
    }
}
