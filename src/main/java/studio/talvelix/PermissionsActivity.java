/*
 * Keeps the camera screen closed until camera, write-storage and read-storage permissions are all
 * granted. On creation, and again on each tap of the grant button, it checks the three in order;
 * the first missing one triggers a request for the whole set, otherwise the camera screen opens
 * and this screen finishes. The result callback opens it only when the result array is non-empty
 * and holds no refusal, so a single denial leaves this screen waiting for the button.
 */
package studio.talvelix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Asks for the permissions the camera screen needs, and opens it once all of them are granted.
 * While one is refused it stays, and its button asks again.
 */
public class PermissionsActivity extends AppCompatActivity {
    /**
     * The whole array is passed to each request, whichever member was found missing.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_permissions);

        findViewById(R.id.btnGrant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions();
            }
        });

        // When everything is already granted, this call opens the camera screen and finishes right
        // away.
        requestPermissions();
    }

    private void requestPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // Request code 300 is never read back: the result handler ignores requestCode.
                ActivityCompat.requestPermissions(this, PERMISSIONS, 300);
                return;
            }
        }

        openCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results {0, 0, -1} return on the third entry, so the screen stays open.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // An interrupted request delivers an empty array, which the loop above passes; this check
        // keeps that case from opening the camera screen.
        if (grantResults.length > 0) {
            openCamera();
        }
    }

    private void openCamera() {
        startActivity(new Intent(this, MainActivity.class));

        // Finishing keeps Back on the camera screen from returning here.
        finish();
    }
}
