package com.solneria.lyrics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does what the device does for the app under Robolectric: services that the app starts are
 * created and handed their intents, and services that it binds answer with their binders.
 */
public final class DeviceHost {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesApp;
    private static int startId;

    /** Lets bindService(...) reach the real service of each given class. Call before the screen is created. */
    @SafeVarargs
    public static void bindable(Class<? extends Service>... types) {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : types) {
            Intent intent = new Intent(app, type);
            Service service = service(type.getName());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** The running instance of a service class, created when first asked for. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private static Service service(String name) {
        if (servicesApp != RuntimeEnvironment.getApplication()) {
            // Each Robolectric test has a new application: the last test's services are gone.
            services.clear();
            servicesApp = RuntimeEnvironment.getApplication();
        }
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller.get();
    }

    /** Hands every intent started so far to its service; returns how many there were. */
    public static int runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            Service service = service(intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, ++startId);
        }
        return count;
    }

    /** Runs the main looper, started services and background work for about the given time. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            runStartedServices();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end);
        runStartedServices();
        ShadowLooper.idleMainLooper();
    }
}
