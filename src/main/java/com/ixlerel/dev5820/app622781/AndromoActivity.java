package com.ixlerel.dev5820.app622781;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio-player screens: sets the content view through the subclass hook, puts the
 * toolbar in place as the action bar, and navigates up to the first parent class that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a theme family is the one this build ships.
     */
    public static class ThemeGate {
        public ThemeGate() {
        }

        public boolean isEnabled(Context c, String name) {
            return "material".equals(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectionChecker.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable() && getParentClassNamesArray().length > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette source exists, so the swatch is reported as none.
        onToolbarSwatchReady(-1, -1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    /**
     * There is no base menu, so inflateResource is ignored and the subclass's menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateResource) {
        return true;
    }

    /**
     * -1 for either colour means none.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onSupportNavigateUp() {
        for (String className : getParentClassNamesArray()) {
            try {
                Intent intent = new Intent(this, Class.forName(className));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        finish();
        return true;
    }

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();
}
