package com.elrizo.JonitaGandhiSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: starts services from their intents and delivers local broadcasts,
 * as Android would.
 */
final class Host {
    private Host() {
    }

    /**
     * Creates and starts the service the intent names; an IntentService is waited for until it
     * has handled the intent. The broadcasts it sent are then delivered.
     */
    static <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        // Flags 0 and start id 1. An IntentService handles the intent on its own worker thread, so
        // it has not finished when this returns.
        T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        if (service instanceof IntentService) {
            // An IntentService stops itself only after handling its last intent, so this marks the
            // end of the work.
            await(() -> shadowOf(service).isStoppedBySelf());
        }
        // Local broadcasts are posted to the main looper; idling delivers the ones the service
        // sent.
        idle();
        return service;
    }

    /**
     * Delivers the broadcasts sent so far, then starts, one after another, each service the app
     * asked to start, until none is left.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        idle();
        Intent intent;
        // Each call takes the intent off the queue, so services started by these services are also
        // run, and the loop ends once the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only explicit intents work here, because the class comes from the component name.
            start((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers broadcasts until the condition holds, for at most ten seconds.
     */
    static void await(BooleanSupplier condition) {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            // 2000 tries with a 5 ms sleep between them gives at least ten seconds.
            if (tries == 2000) {
                throw new AssertionError("timed out");
            }
            // Idling on every try lets main-thread messages run while the condition is awaited.
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * @return the local broadcasts of the given actions, as they are delivered.
     */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The filter must list every category an intent carries, so intents that carry DEFAULT
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
