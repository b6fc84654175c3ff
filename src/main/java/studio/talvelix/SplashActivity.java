/*
 * Shows a fullscreen splash, initializes Mobile Ads and requests one interstitial, and moves on
 * once loading ends either way. On load it starts the next screen and then shows the ad; on
 * failure it starts the next screen directly. The next screen is MainActivity when camera
 * permission is granted and PermissionsActivity otherwise, launched in a cleared task. Back is
 * ignored while waiting.
 */
package studio.talvelix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class SplashActivity extends AppCompatActivity {
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        loadInterstitial();
    }

    private void loadInterstitial() {
        MobileAds.initialize(this, getString(R.string.ad_app_id));
        interstitialAd = new InterstitialAd(this);

        // set the ad unit ID
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

        AdListener adListener = new AdListener() {
            @Override
            public void onAdClosed() {}

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The next screen is started before show(), so it is already underneath when the
                // ad closes.
                openNextScreen();
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                openNextScreen();
            }
        };

        interstitialAd.setAdListener(adListener);
        requestAd();
    }

    private void openNextScreen() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Camera permission picks the destination, and NEW_TASK with CLEAR_TASK replaces the task,
        // so back cannot return here.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
        } else {
            Intent intent = new Intent(this, PermissionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
        }
    }

    private void requestAd() {
        // Skips the request when one is in flight or an ad is ready, so the listener fires once
        // per load.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    @Override
    public void onBackPressed() {}
}
