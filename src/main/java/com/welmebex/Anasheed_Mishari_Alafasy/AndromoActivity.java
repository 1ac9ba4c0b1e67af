package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import java.util.Arrays;

/**
 * The base of the podcast and episode screens: it inflates the screen's layout through the
 * setContentView() hook, sets up the toolbar before the screen looks up its views, and handles
 * Up. A detail screen finishes; a list screen returns to the screen that heads
 * getParentClassNamesArray() when its ParentChecker finds it there.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen can go Up to the screen that heads its parent class names. */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] names = activity.getParentClassNamesArray();
            return Arrays.asList(names).indexOf(activity.getClass().getName()) > 0;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Called once the screen's views exist; -1 for either color means none. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The swatch is the theme's primary color; the text color comes from the toolbar theme.
        TypedValue value = new TypedValue();
        boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        onToolbarSwatchReady(found ? value.data : -1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called by the screens after they have inflated their own menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
