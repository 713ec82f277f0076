/*
 * Runs the show test through JUnitCore from main so Robolectric sets up the Android environment,
 * printing each failure's trace and exiting with 0 on success or 1 otherwise. show resolves the
 * screen class, makes AsyncTasks run inline, starts AppHost with its web answers, builds the
 * activity, lets AppHost run pending work, and then prints the title, the playlist rows and the
 * player's state and times.
 */
package com.ixlerel.dev5820.app622781;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: launches the audio-player screen named by -Dscreen (a class name) under Robolectric
 * and prints what it shows. Run through the README's start command, not as a test. The default
 * screen's podcast feed is answered from evening.rss beside this class, through AppHost's proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        // Only a simple class name is taken; the next line prefixes this class's package.
        String name = System.getProperty("screen", "Audioplayer_1583765662_649a5f8b22");
        Class<?> screen = Class.forName(getClass().getPackage().getName() + "." + name);
        // AsyncTask work then runs at once on the calling thread, so background loads finish
        // during setup or AppHost.run instead of after the printing.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppHost.start();
        AppHost.serveWeb();
        // Registered before the activity is built, so the feed answer is in place whenever the
        // screen asks for it during setup or AppHost.run.
        AppHost.web.put("http://example.com/podcasts/evening.rss",
                Files.readAllBytes(Paths.get(getClass().getResource("evening.rss").toURI())));
        ActivityController<?> controller = Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class)).setup();
        AppHost.run();
        android.app.Activity activity = controller.get();
        System.out.println("Screen: " + activity.getTitle());
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // A list with no adapter set prints zero rows instead of failing.
        int count = rows == null ? 0 : rows.getItemCount();
        System.out.println("Rows: " + count);
        for (int i = 0; i < count; i++) {
            AudioItem item = rows.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description + " (" + item.uri + ")");
        }
        System.out.println("Player: " + AppHost.player.getState() + ", "
                + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
    }
}
