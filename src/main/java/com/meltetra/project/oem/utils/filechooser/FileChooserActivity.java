/*
 * Lets the user browse external storage one directory at a time and hands the chosen file back to
 * the calling activity as a file Uri. Each directory is shown by a FileListFragment placed in the
 * content view. Opening a directory pushes a back-stack entry named with its absolute path, and
 * onBackStackChanged reads the top entry's name back into currentPath and the title. Back presses
 * pop those entries until none remain and then close the activity. Picking a plain file ends the
 * activity with RESULT_OK, and losing the storage medium ends it with RESULT_CANCELED.
 */
package com.meltetra.project.oem.utils.filechooser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.utils.ActivityUtils;

import java.io.File;

public class FileChooserActivity extends FragmentActivity
        implements FragmentManager.OnBackStackChangedListener,
        FileListFragment.OnFileSelectedListener {

    /**
     * Absolute path of the external storage directory, read once when the class loads; it is the
     * first directory shown and the path used whenever the back stack is empty.
     */
    public static final String rootPath;
    /**
     * invalidateOptionsMenu exists on the framework Activity only from Honeycomb (API 11), so
     * onBackStackChanged calls it only when this is true.
     */
    private static final boolean isHoneycombOrLater;

    static {
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        isHoneycombOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private FragmentManager fragmentManager;
    private String currentPath;
    private BeemApplication app;

    /**
     * Registered in onResume and unregistered in onPause; when storage is removed it shows a toast
     * and finishes with RESULT_CANCELED.
     */
    private BroadcastReceiver mediaRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.storage_removed, Toast.LENGTH_LONG).show();
            finishWithResult(null);
        }
    };

    private void openDirectory(File directory) {
        currentPath = directory.getAbsolutePath();

        FileListFragment dirFragment = FileListFragment.newInstance(currentPath);
        // The entry is named with the path so onBackStackChanged can recover it when the entry is
        // on top again; for example, opening /sdcard/DCIM pushes an entry named /sdcard/DCIM.
        fragmentManager.beginTransaction()
                .replace(android.R.id.content, dirFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(currentPath)
                .commit();
    }

    private void finishWithResult(File file) {
        if (file != null) {
            Uri fileUri = Uri.fromFile(file);
            Intent intent = new Intent().setData(fileUri);
            setResult(RESULT_OK, intent);
            exitActivity();
        } else {
            setResult(RESULT_CANCELED);
            exitActivity();
        }
    }

    /**
     * Removes this activity from the application's tracked activities before finishing, as
     * onBackPressed also does on its own exit path.
     */
    private void exitActivity() {
        app.removeActivity(this);
        finish();
    }

    private void showRootFragment() {
        FileListFragment rootFragment = FileListFragment.newInstance(currentPath);
        // The root fragment is added without addToBackStack, so the back stack is empty while it
        // shows and a back press there finishes the activity.
        fragmentManager.beginTransaction()
                .add(android.R.id.content, rootFragment)
                .commit();
    }

    private void registerMediaReceiver() {
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        registerReceiver(mediaRemovedReceiver, mediaFilter);
    }

    private void unregisterMediaReceiver() {
        unregisterReceiver(mediaRemovedReceiver);
    }

    /**
     * The chosen file arrives in the caller's onActivityResult under requestCode, with the file
     * Uri as the intent data.
     */
    public static void startFileChooserActivity(FragmentActivity activity, int requestCode) {
        Intent intent = new Intent(activity, FileChooserActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns false when there was nothing to pop, which means the root
        // listing is showing.
        boolean fragmentPopped = fragmentManager.popBackStackImmediate();
        if (!fragmentPopped) {
            app.removeActivity(this);
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            currentPath = fragmentManager.getBackStackEntryAt(count - 1).getName();
        } else {
            currentPath = rootPath;
        }

        setTitle(currentPath);

        if (isHoneycombOrLater) {
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.hideTitleBar(this);
        ActivityUtils.setScreenVertical(this);

        app = (BeemApplication) getApplication();
        app.addActivity(this);

        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

        // With saved state the FragmentManager restores the fragments and the back stack itself,
        // so the root fragment is added only on a fresh start and the path saved in
        // onSaveInstanceState is read back instead.
        if (savedInstanceState == null) {
            currentPath = rootPath;
            showRootFragment();
        } else {
            currentPath = savedInstanceState.getString("path");
        }

        setTitle(currentPath);
    }

    @Override
    public void onFileSelected(File file) {
        // A null file shows an error toast and keeps the chooser open on the same directory.
        if (file != null) {
            if (file.isDirectory()) {
                openDirectory(file);
            } else {
                finishWithResult(file);
            }
        } else {
            Toast.makeText(this, R.string.error_selecting_file, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registration in onResume, so the receiver is registered only while the
        // activity is in the foreground and each unregister has a matching register.
        unregisterMediaReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerMediaReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", currentPath);
    }
}
