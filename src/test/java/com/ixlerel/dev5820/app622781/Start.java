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

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the audio-player screen named by -Dscreen (a class name) under Robolectric
 * and prints what it shows. Run through the README's start command, not as a test.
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
        String name = System.getProperty("screen", "Audioplayer_1583765662_649a5f8b22");
        Class<?> screen = Class.forName(getClass().getPackage().getName() + "." + name);
        ActivityController<?> controller = Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class)).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Activity activity = controller.get();
        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.row_title);
            TextView description = (TextView) list.getChildAt(i).findViewById(R.id.row_description);
            System.out.println("  " + (i + 1) + ". " + title.getText() + " - " + description.getText());
        }
        System.out.println("Player: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
    }
}
