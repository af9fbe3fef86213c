/*
 * Runs a callback once every permission in a fixed set is granted, asking for the missing ones
 * first. requirePermissions stores the callback, then either runs it at once or requests what is
 * missing. The host activity must forward onRequestPermissionsResult and onActivityResult, and
 * each returns whether the request code belonged to this class. After a denial, a persistent
 * snackbar offers the system dialog again, or this app's settings page when no missing permission
 * can still be asked for. Returning from settings checks everything again.
 */
package com.garderia.icsmobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.garderia.icsmobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionGuard {
    /**
     * The host's callbacks are matched against these codes, so the activity must not use 1 or 2
     * for its own requests.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private static final int REQUEST_PERMISSION_SETTING = 2;
    private Activity activity;
    private Runnable successRunnable;
    private View rootView;
    private String[] permissions;

    public PermissionGuard(Activity activity, View rootView, String[] permissions) {
        this.activity = activity;
        this.rootView = rootView;
        this.permissions = permissions;
    }

    public void requirePermissions(Runnable successRunnable) {
        // Kept so the return from the settings page can retry with the same callback.
        this.successRunnable = successRunnable;

        boolean allMet = true;
        for (String permission : this.permissions) {
            if (ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
                allMet = false;
                break;
            }
        }

        if (allMet) {
            runSuccessRunnable();
        } else {
            requestPermissions();
        }
    }

    public boolean onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        boolean handled = true;
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (this.activity == null) {
                return handled;
            }

            // An interrupted request comes back with no results: nothing was granted
            boolean allMet = grantResults.length > 0;
            // The map is keyed by the permissions in this result, which are only those that were
            // missing; every entry is overwritten just below.
            Map<String, Integer> permissionsMap = new HashMap<>();
            for (String permission : permissions) {
                permissionsMap.put(permission, PackageManager.PERMISSION_GRANTED);
            }

            // Fill in the map with the actual resulting permissions
            for (int i = 0; i < permissions.length; ++i ) {
                // This assumes grantResults is parallel to permissions; with a repeated
                // permission, the later result wins.
                permissionsMap.put(permissions[i], grantResults[i]);
            }

            // Check that all permissions were granted
            for (String permission : permissions) {
                // Example: CAMERA granted and RECORD_AUDIO denied means allMet is false, so the
                // snackbar is shown instead of the callback.
                if (permissionsMap.get(permission) != PackageManager.PERMISSION_GRANTED) {
                    allMet = false;
                    break;
                }
            }

            if (allMet) {
                runSuccessRunnable();
            } else {
                showSnackbar();
            }
        } else {
            handled = false;
        }

        return handled;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = true;
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            if (this.activity == null) {
                return handled;
            }

            // Checks again from scratch; permissions still missing are requested once more.
            requirePermissions(this.successRunnable);
        } else {
            handled = false;
        }

        return handled;
    }

    private void showSnackbar() {
        if (this.rootView == null) {
            return;
        }

        // LENGTH_INDEFINITE keeps the message visible until its action is used or it is dismissed.
        Snackbar snackbar = Snackbar.make(this.rootView, R.string.need_permissions, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.grant_permissions, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Determine if any permissions can be requested normally
                boolean showSystemDialog = false;
                for (String permission : permissions) {
                    // shouldShowRequestPermissionRationale returns false once the user has chosen
                    // not to be asked again. When that holds for every missing permission, the
                    // system dialog would not appear.
                    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        showSystemDialog = true;
                        break;
                    }
                }

                if (showSystemDialog) {
                    requestPermissions();
                } else {
                    // Otherwise, send to settings. User must manually grant permissions.
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package: URI opens the details page for this application.
                    i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(i, REQUEST_PERMISSION_SETTING);
                }
            }
        });
        snackbar.show();
    }

    private void requestPermissions() {
        List<String> permissionsList = new ArrayList<>();
        for (String permission : this.permissions) {
            // Only missing permissions are requested; if none are missing, nothing is sent and no
            // result callback follows.
            if (ActivityCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }

        int needRequest = permissionsList.size();
        if (needRequest > 0) {
            ActivityCompat.requestPermissions(this.activity, permissionsList.toArray(new String [needRequest]), REQUEST_CODE_PERMISSIONS);
        }
    }

    private void runSuccessRunnable() {
        // A null callback is allowed and simply skipped.
        if (this.successRunnable != null) {
            this.successRunnable.run();
        }
    }
}
