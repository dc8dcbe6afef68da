/*
 * Explains and requests runtime permissions, then reports the outcome to its caller. The caller's
 * extras choose which permission group to show and an action code, and that code is echoed back in
 * every result intent. Confirm requests the group's permissions. The activity finishes with
 * RESULT_OK only when all of them are granted, while Back and Exit finish with RESULT_CANCELED.
 */
package com.meldevex.carautobt.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.meldevex.carautobt.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

    RelativeLayout storageLayout;
    RelativeLayout locationLayout;

    // 1 = storage, 2 = storage and location, 3 = location
    int permissionType = 2;
    /**
     * Echoed back under the action extra in each result. It stays null when the activity starts
     * without extras.
     */
    Integer permissionAction = null;

    private void requestMissingPermissions(boolean exec) {
        List<String> toBeRequested = new ArrayList<>();
        // The empty array only fixes the element type for toArray, which allocates a String array
        // of the right size.
        String[] permissions = new String[0];

        // Below M nothing is shown or requested, because runtime permission requests exist only
        // from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionType == 2 || permissionType == 3) {
                locationLayout.setVisibility(View.VISIBLE);
                toBeRequested.add(Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                locationLayout.setVisibility(View.GONE);
            }

            if (permissionType == 2 || permissionType == 1) {
                storageLayout.setVisibility(View.VISIBLE);
                toBeRequested.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                toBeRequested.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                storageLayout.setVisibility(View.GONE);
            }

            if (exec) {
                // permissionType doubles as the request code. For example, type 3 requests only
                // ACCESS_FINE_LOCATION with request code 3.
                requestPermissions(toBeRequested.toArray(permissions), permissionType);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (permissionAction != null) {
            intent.putExtra("com.meldevex.carautobt.extra.permission.action", permissionAction);
        }

        setResult(Activity.RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        storageLayout = findViewById(R.id.storageLayout);
        locationLayout = findViewById(R.id.locationLayout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            permissionType = extras.getInt("com.meldevex.carautobt.extra.permission.type");
            // getInt returns 0 for a missing key, so once any extras exist permissionAction is
            // never null. permissionType can then be 0, which matches no group and hides both
            // layouts.
            permissionAction = extras.getInt("com.meldevex.carautobt.extra.permission.action");
            // Passing false only updates the layouts, and the request waits for Confirm.
            requestMissingPermissions(false);
        }
    }

    public void onConfirmClick(View view) {
        requestMissingPermissions(true);
    }

    public void onExitClick(View view) {
        Intent intent = new Intent();
        if (permissionAction != null) {
            intent.putExtra("com.meldevex.carautobt.extra.permission.action", permissionAction);
        }

        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as not granted, and a
        // single denial also blocks success.
        boolean permissionGranted = grantResults.length > 0 ? true : false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }
        }

        // On any denial the activity stays open, so the user can confirm again or exit.
        if (permissionGranted) {
            Intent intent = new Intent();
            if (permissionAction != null) {
                intent.putExtra("com.meldevex.carautobt.extra.permission.action", permissionAction);
            }

            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
