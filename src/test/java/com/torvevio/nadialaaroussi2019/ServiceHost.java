/*
 * Plays the Android host for one AudioCacheService in Robolectric tests. send turns an action name
 * and its extras into a start command with a rising start id. run then idles the main looper and
 * starts each service the app asked for, repeating until none is pending. runUntil repeats run
 * with short sleeps for work that finishes off the main thread, and broadcasts filters the intents
 * recorded on the shared application by event. The service is created when the host is built, and
 * stop destroys it and runs once more.
 */
package com.torvevio.nadialaaroussi2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for an {@link AudioCacheService} under Robolectric: creates it, hands it
 * intents, starts the services it asks for as Android would, delivers the broadcasts, and stops it.
 */
class ServiceHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service = controller.get();
    /**
     * Holds the services started so far that are not IntentServices, one controller per class, so
     * a later start reaches the same instance.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * Shared by send and start, so every start command gets a new id, beginning at 1.
     */
    private int startId;

    // hands the service an action with its string and boolean extras, given as name, value pairs
    void send(String action, Object... extras)
    {
        Intent intent = new Intent(app, AudioCacheService.class).setAction("com.torvevio.nadialaaroussi2019.AudioCache.action." + action);
        // Names are given without the extra prefix, which is added here. Any value that is not a
        // Boolean must be a String, or the cast throws.
        for(int i = 0; i < extras.length; i += 2)
        {
            String name = "com.torvevio.nadialaaroussi2019.extra." + extras[i];
            if(extras[i + 1] instanceof Boolean)
            {
                intent.putExtra(name, (Boolean) extras[i + 1]);
            }
            else
            {
                intent.putExtra(name, (String) extras[i + 1]);
            }
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        run();
    }

    // delivers the broadcasts and starts the services asked for, until nothing is left to do now
    void run()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Starting a service can post more work and ask for more services, so the looper is idled
        // after each one and the queue is read until it is empty.
        for(Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
        {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // an IntentService handles its intent in a new instance, any other service in its running one
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void start(Intent intent)
    {
        Class cls;
        try
        {
            cls = Class.forName(intent.getComponent().getClassName());
        }
        catch(ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
        if(IntentService.class.isAssignableFrom(cls))
        {
            // A fresh IntentService is created, handles this one intent and is destroyed, so no
            // state carries over from one intent to the next.
            Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        }
        else
        {
            // Built from the first intent for its class. Later intents reuse the created instance
            // and each gets a new start id.
            running.computeIfAbsent(cls, c -> Robolectric.buildService(cls, intent).create())
                    .withIntent(intent).startCommand(0, ++startId);
        }
    }

    // runs until done holds, for ten seconds at the most
    boolean runUntil(BooleanSupplier done) throws InterruptedException
    {
        // Checks done after each run and sleeps 10 ms between rounds, so work on other threads can
        // post its results. It returns false once ten seconds have passed, for example when a
        // download never finishes.
        for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            run();
            if(done.getAsBoolean())
            {
                return true;
            }
        }
        return false;
    }

    void stop()
    {
        // Destroying comes before run, so whatever the service sends or starts while being
        // destroyed is delivered.
        controller.destroy();
        run();
    }

    // the AudioCache broadcasts of this event sent so far, in order
    List<Intent> broadcasts(String event)
    {
        List<Intent> found = new ArrayList<>();
        for(Intent intent : shadowOf(app).getBroadcastIntents())
        {
            // The full action must match exactly, so asking for ERROR doesn't pick up any other
            // event.
            if(intent.getAction().equals("com.torvevio.nadialaaroussi2019.AudioCache.broadcast." + event))
            {
                found.add(intent);
            }
        }
        return found;
    }
}
