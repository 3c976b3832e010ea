/*
 * Gives every audio screen the same start-up and Up navigation. onCreate calls the subclass's
 * setContentView() hook before it looks for the action bar, so a bar that the layout installs is
 * already in place, and isParentReachable() decides whether Up is shown. Pressing Up asks
 * getParentIntent(), which walks getParentClassNamesArray() and takes the first class that
 * resolves to an activity and is not the screen itself. onPostCreate passes the theme colour to
 * onToolbarSwatchReady only after the subclass's own onCreate has run.
 */
package com.dralerio.lagudangdutreggae;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate lays the screen out through the setContentView() hook and
 * sets up the theme's action bar, with Up shown when a parent screen can be reached. After the
 * screen's own onCreate, onToolbarSwatchReady gets the action bar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent is reachable when one of the class names from getParentClassNamesArray() is another
     * activity of this app. themeName is the look the screen asks for ("material"); Up works the
     * same in every look this app has.
     */
    static class ParentChecker {
        /**
         * An activity that is not an AndromoActivity has no parent here; for the others the answer
         * is whether getParentIntent() finds a class, so this check and the Up handler give the
         * same result.
         */
        boolean isReachable(Activity activity, String themeName) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is null when neither the theme nor the layout gives an action bar,
        // and then Up is not set up at all.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The action bar has the theme's colorPrimary. The foreground is -1, so the screen takes the
     * text colour of its toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Up goes to the first reachable parent, which is brought to the top of the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            // When no parent resolves, the press falls through to the superclass.
            if (parent != null) {
                NavUtils.navigateUpTo(this, parent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private Intent getParentIntent() {
        String[] classNames = getParentClassNamesArray();
        if (classNames != null) {
            for (String className : classNames) {
                // Example: with the classes A, this screen's own class and B, where A resolves to
                // no activity, the loop skips A because resolveActivity gives null, skips the
                // screen itself, and returns B's intent; a null array or no match gives null.
                Intent intent = new Intent().setClassName(this, className);
                // A screen is never its own parent.
                if (!className.equals(getClass().getName()) && intent.resolveActivity(getPackageManager()) != null) {
                    return intent;
                }
            }
        }
        return null;
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * The screens call this after adding their own items. The base adds none, so neither the
     * inflater nor the flag (false on every screen) changes the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ads are not rebuilt (see ContentAds): no ad service calls this back, and the base has
     * nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * background and foreground are colours, or -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int background, int foreground);

    /**
     * Sets the screen's layout; onCreate calls it.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
