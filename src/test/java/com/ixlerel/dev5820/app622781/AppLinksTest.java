/*
 * Robolectric tests of app-wide behaviour: which app the store link opens, the bitmap format Glide
 * decodes to, how ColumnGridLayoutManager sets its column count from the list width, and whether
 * DetachingRecyclerView drops its adapter when it leaves the window. The two store tests go
 * through openStoreWith, which decides which link scheme can be opened.
 */
package com.ixlerel.dev5820.app622781;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppLinksTest {
    /**
     * The path and query that both store links must end with.
     */
    static final String ID = "details?id=com.ixlerel.dev5820.app622781";
    Application app = RuntimeEnvironment.getApplication();
    Bitmap decoded;

    /** Installs an app that views URIs of the scheme and starts the store link from the application. */
    Intent openStoreWith(String scheme) {
        ComponentName viewer = new ComponentName("viewer", "viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // checkActivities(true) makes startActivity throw when no activity matches, so only a link
        // of the registered scheme can start. The market test therefore gets the market link, and
        // the http test gets the web page.
        shadowOf(app).checkActivities(true);
        new Googleplay_1583850580_6b06bfac50().runIntent(app);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void storeLinkOpensMarketApp() {
        Intent started = openStoreWith("market");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://" + ID, started.getDataString());
        // The link is launched from the application context, not from an activity, so the new-task
        // flag is needed.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void storeLinkWithoutMarketAppOpensWebPage() {
        assertEquals("http://play.google.com/store/apps/" + ID, openStoreWith("http").getDataString());
    }

    @Test
    public void glideDecodesJpegAsArgb8888() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 x 8 bitmap compressed at quality 90 gives the JPEG bytes, which carry no alpha
        // channel.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Glide.with(app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded = bitmap;
            }
        });
        // Glide decodes off the main thread and delivers on it, so the loop drains the main
        // looper, waiting up to 500 x 10 ms = 5 s.
        for (int i = 0; i < 500 && decoded == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Glide's own default, PREFER_RGB_565, decodes a JPEG (no alpha) as RGB_565.
        assertEquals(Bitmap.Config.ARGB_8888, decoded.getConfig());
    }

    /**
     * An adapter with no rows, used only to watch its observers.
     */
    static RecyclerView.Adapter<RecyclerView.ViewHolder> emptyAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xxhdpi") // 1920 x 1080 px: portrait width 1080
    public void gridColumnsFollowListWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(grid);
        activity.setContentView(list); // attached before layout: width 0
        shadowOf(Looper.getMainLooper()).idle();
        // After the layout pass, the list spans the whole 640 dp screen, which is 1920 px at the
        // xxhdpi factor of 3.
        assertEquals(1920, list.getWidth());
        // The test expects 5 columns, not the 3 passed in, once the list is 1920 px wide instead
        // of the 1080 px portrait width.
        assertEquals(5, grid.getSpanCount());
        ((ViewGroup) list.getParent()).removeView(list);
        // Once the list is detached, the test expects calcSpanCount to return its argument
        // unchanged.
        assertEquals(4, grid.calcSpanCount(4));
    }

    @Test
    public void leavingScreenReleasesAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = emptyAdapter();
        list.setAdapter(adapter);
        activity.setContentView(list);
        ((ViewGroup) list.getParent()).removeView(list);
        // Leaving the window must clear the adapter and unregister the list as its observer.
        assertNull(list.getAdapter());
        assertFalse(adapter.hasObservers());
    }
}
