/*
 * Plays the system's part for the app's services in Robolectric tests. service() builds one
 * controller per class and registers its binder for bindService. runUntil takes each intent the
 * app has started, delivers it to that cached instance with a rising start id and idles the main
 * looper between deliveries. holdBack and release set one class's start intents aside and later
 * replay them. The constructor should run before any app code, so that the static singletons it
 * clears start empty.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app's services under Robolectric: runs every service the app
 * starts, one instance a class as Android keeps it, and hands a bound client the service's binder.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class. An entry exists from the first service() call until
     * destroy, so a start after destroy creates a fresh instance.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Intents for heldClass that runUntil set aside. Only one class is held at a time, and null
     * means none is held.
     */
    private final List<Intent> held = new ArrayList<>();
    private Class<?> heldClass;
    /**
     * Shared by all services, so the first onStartCommand in a test receives 1, the next 2, and so
     * on.
     */
    private int startId;

    /**
     * Each test runs as a new process would: the support library's LocalBroadcastManager keeps
     * one instance in a static field, which Robolectric does not reset, so the receivers of an
     * earlier test's activities and services would hear this test's broadcasts. The cache maps
     * that AudioCacheService shares in a static field start empty for the same reason.
     */
    ServiceHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /**
     * Keeps the intents started for this service aside until release, as a busy device may.
     */
    void holdBack(Class<? extends Service> serviceClass) {
        heldClass = serviceClass;
    }

    void release() {
        heldClass = null;
        // heldClass is cleared first so these intents are not caught again. Replaying through
        // startService queues them once more, so the next runUntil delivers them, not this call.
        held.forEach(app::startService);
        held.clear();
    }

    /**
     * The running instance of a service, created (and made bindable) on first use.
     */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<?> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
            IBinder binder = ((Service) controller.get()).onBind(new Intent(app, serviceClass));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
            }
        }
        return serviceClass.cast(controller.get());
    }

    /**
     * Destroys the running instance, as Android does when the service stops.
     */
    void destroy(Class<? extends Service> serviceClass) {
        // Throws NullPointerException if the class has no running instance, because remove then
        // returns null.
        services.remove(serviceClass).destroy();
    }

    /**
     * Runs the main looper and the services started meanwhile until the condition holds; the
     * services' own worker threads run by themselves.
     */
    void runUntil(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the services' worker threads run in real time,
        // not on the looper's clock.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Identity comparison is enough because each class has one Class object here.
                    if (serviceClass == heldClass) {
                        held.add(intent);
                        continue;
                    }
                    service(serviceClass).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Lets the work posted by this start finish before the next intent is delivered,
                // which keeps deliveries in the order the app started them.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the app");
            }
            try {
                // A short pause gives the worker threads time to make progress before the looper
                // and the condition are checked again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
