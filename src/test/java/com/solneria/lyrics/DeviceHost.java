/*
 * Does the device's part for services under Robolectric and keeps one ServiceController per
 * service class name, used both for binding and for starting. bindable registers binders with the
 * shadow application, service(...) creates instances lazily, and runStartedServices hands queued
 * startService intents to onStartCommand. The maps and sets are static, so application() clears
 * them whenever Robolectric hands out a new Application. Because every public method calls it
 * first, state is reset at the start of each test. idle alternates started services with real
 * sleeps and main looper slices, so background threads get time to finish and their posted work
 * runs.
 */
package com.solneria.lyrics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does what the device does for the app under Robolectric: services that the app starts are
 * created and handed their intents, and services that it binds answer with their binders.
 */
public final class DeviceHost {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Names whose controller has already run onCreate; service(...) consults this so onCreate runs
     * once per controller.
     */
    private static final Set<String> created = new HashSet<>();
    /**
     * Names registered by bindable. runStartedServices never replaces these, even after they stop
     * themselves.
     */
    private static final Set<String> bound = new HashSet<>();
    private static Application servicesApp;
    /**
     * One counter for all services, so each onStartCommand gets a larger startId than the one
     * before.
     */
    private static int startId;

    /** The actions that the app's bindService intents carry (a bind is matched action and all). */
    private static final String[] BIND_ACTIONS = {null, AudioService.ACTION_START, AudioService.ACTION_PLAY,
            AudioCacheService.ACTION_START};

    /** Lets bindService(...) reach the real service of each given class. Call before the screen is created. */
    @SafeVarargs
    public static void bindable(Class<? extends Service>... types) {
        // Called first so that a new test's maps are cleared before any controller is stored in
        // them.
        Application app = application();
        // All binders are handed out before any service is created, since one service may bind another.
        for (Class<? extends Service> type : types) {
            ServiceController<? extends Service> controller = services.get(type.getName());
            if (controller == null) {
                controller = Robolectric.buildService(type);
                services.put(type.getName(), controller);
            }
            bound.add(type.getName());
            // Registers the binder under every listed action, including none. An intent whose
            // action is not listed finds no binder.
            for (String action : BIND_ACTIONS) {
                Intent intent = new Intent(action, null, app, type);
                // onBind is called on the controller's instance before onCreate, which the second
                // loop then runs.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, type), controller.get().onBind(intent));
            }
        }
        // Only now are the services created, each once, after every binder is in place.
        for (Class<? extends Service> type : types) {
            service(type);
        }
    }

    /** The running instance of a service class, created when first asked for. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private static Service service(String name) {
        // Resets the maps for a new application before the lookup.
        application();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // A service never seen before is built by class name, so a started intent for any
                // service class works without registration.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        // created.add returns false when the name is already present, so create() runs once per
        // controller.
        if (created.add(name)) {
            controller.create();
        }
        return controller.get();
    }

    /**
     * This test's application. Each Robolectric test has a new one: the last test's services are
     * gone, and the device's state that Robolectric lacks is set up again: storage mounted, and a
     * broadcast manager of this application.
     */
    private static Application application() {
        Application app = RuntimeEnvironment.getApplication();
        // Same application as the last call, so there is nothing to reset.
        if (servicesApp == app) {
            return app;
        }
        services.clear();
        created.clear();
        bound.clear();
        servicesApp = app;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            // The support LocalBroadcastManager keeps a static instance tied to a context. If that
            // instance belongs to an earlier application it is cleared, so that getInstance builds
            // a new one for this application.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            Object manager = instance.get(null);
            if (manager != null && context.get(manager) != app) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /** Hands every intent started so far to its service; returns how many there were. */
    public static int runStartedServices() {
        Application app = application();
        int count = 0;
        // Takes queued intents one at a time until none are left. Intents started while one is
        // being handled are picked up in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> last = services.get(name);
            // A started, self-stopped, unbound service is destroyed and forgotten, so
            // service(name) below builds a new instance.
            if (last != null && created.contains(name) && !bound.contains(name) && shadowOf(last.get()).isStoppedBySelf()) {
                // A service that stopped itself and is not bound is gone: the intent starts a new one.
                last.destroy();
                services.remove(name);
                created.remove(name);
            }
            Service service = service(name);
            // Flags are 0 and the startId comes from the shared counter.
            service.onStartCommand(intent, 0, ++startId);
        }
        return count;
    }

    /** Runs the main looper, started services and background work for about the given time. */
    public static void idle(long millis) throws InterruptedException {
        // The deadline is checked after each slice, so even idle(0) delivers started intents and
        // runs the looper once.
        long end = System.currentTimeMillis() + millis;
        do {
            runStartedServices();
            // The real sleep lets background threads make progress, then the looper runs what they
            // posted, 20 ms of scheduled time at a time.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end);
        // A last pass picks up intents queued during the final slice, then runs every task now due
        // on the main looper.
        runStartedServices();
        ShadowLooper.idleMainLooper();
    }
}
