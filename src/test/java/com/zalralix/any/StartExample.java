/*
 * Drives the launcher screen and the services it starts by hand, then prints the screen's title
 * and its list items.
 */
package com.zalralix.any;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the launcher screen in Robolectric and prints its track list. Robolectric stands in for
 * the host: this example does the host's part by running the services that the app starts and
 * the main looper. It is not part of the test run; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Runs the IntentServices that were started, and the main looper, until none is left. Returns
     * the intents of the other services, which the caller runs.
     */
    static List<Intent> runHost() throws ClassNotFoundException {
        // Intents for services that are not IntentServices are gathered here and left for the
        // caller to run.
        final List<Intent> others = new ArrayList<>();
        // Idling first lets work already posted by the caller start its services before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each started intent in turn, and the loop ends when it
        // returns null.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            final Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                // An IntentService is created and its intent handled synchronously here.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                others.add(intent);
            }
            // Handling one intent may post work or start further services, which this idle and the
            // next loop pass pick up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, which is where it starts
        // its services.
        final Audio611622 screen = Robolectric.buildActivity(Audio611622.class).setup().get();
        runHost();
        final ListView list = screen.findViewById(R.id.list);
        System.out.println(screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
        // Items are numbered from 1 and printed with their toString text.
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + list.getItemAtPosition(i));
        }
    }
}
