/*
 * Stand-in for the support library's AppCompatActivity (android.support.v7.app), which is served only by
 * Google's own repository, out of reach here. It is r7's FragmentActivity with getSupportActionBar()
 * handing on to the platform's action bar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Unlike the library's, any theme works.
 */
public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    /** The platform's action bar of this window, or null when the theme has none. */
    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && getActionBar() != null) {
            supportActionBar = new ActionBar(getActionBar());
        }
        return supportActionBar;
    }
}
