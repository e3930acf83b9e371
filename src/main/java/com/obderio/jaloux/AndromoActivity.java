/*
 * the base class runs each screen's setup in a fixed order: onCreate calls the subclass's
 * setContentView, then, when isToolbarEnabled says so, looks up R.id.toolbar in that content and
 * installs it as the support action bar, with the up arrow only when isParentReachable is true.
 * onPostCreate then passes the theme's colorPrimary, as resolved by ThemeUtils, to
 * onToolbarSwatchReady. The abstract methods are the questions each screen answers for this setup
 * and for analytics. ParentChecker decides reachability by looking the named classes up.
 */
package com.obderio.jaloux;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * base of the app's screens: lays out the subclass's content, makes its Toolbar the action bar and
 * hands the toolbar colour to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // this must run before findViewById, since the toolbar is looked up in the content it
        // sets; a layout with no R.id.toolbar leaves the screen without an action bar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * the swatch is handed over once the subclass's onCreate has built all of its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the second argument is always -1 from here.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * true, so the menu the subclass inflated is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
        return true;
    }

    /**
     * a hook for a banner loaded late.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int primaryColor, int secondaryColor);

    /**
     * tells whether a screen has a parent to go up to: one of the classes its
     * getParentClassNamesArray names exists.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String flavor) {
            // a null or empty array gives false. Example: for {"x.Missing", "x.Present"} the first
            // lookup fails, the second succeeds and true is returned.
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        // Class.forName also initialises the class it finds; the first name found
                        // ends the search.
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not in this app, try the next one
                    }
                }
            }
            return false;
        }
    }
}
