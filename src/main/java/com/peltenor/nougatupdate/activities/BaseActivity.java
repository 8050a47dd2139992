/*
 * Shared base for the app's screens that loads a full-screen interstitial ad in onCreate, can load
 * native ads into a given view, and listens on the default EventBus for DownloadModel events only
 * while resumed. A received event is removed from the sticky store and, when a coordinator layout
 * has been set, shown as an indefinite snackbar whose Install action opens the downloaded file.
 * exitApp and onNewIntent work as a pair: exitApp sends a kill_self intent to MainActivity, and
 * the instance that receives it finishes itself and shows the interstitial.
 */
package com.peltenor.nougatupdate.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.models.DownloadModel;
import com.peltenor.nougatupdate.utils.Downloader;
import com.peltenor.permissions.activity.PermissionActivity;
import com.peltenor.shared.view.CustomNativeAdvancedAdView;

import java.io.FileNotFoundException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends PermissionActivity {
    private static final String LOGGER_TAG = BaseActivity.class.getSimpleName();
    /**
     * Intent extra key that onNewIntent checks; exitApp sets it to true.
     */
    private static final String KILL_SELF = "kill_self";
    private InterstitialAd mInterstitialAd = null;
    /**
     * Target for download snackbars; while it is null, onResponseReceived only logs and clears the
     * event.
     */
    private CoordinatorLayout mCoordinatorLayout = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The interstitial is requested once per activity instance here, so showInterstitial can
        // later show it without a new request.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interetitial_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("9D217B43AF7F7D17652294A8A56E99F0").build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Requests one native ad that may come back as either a content ad or an app-install ad;
     * either kind is rendered into adView, and a failed load is ignored, which leaves the view as
     * it was.
     */
    public void loadAd(final CustomNativeAdvancedAdView adView) {
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        adBuilder.addTestDevice("f077efda6b9a9aab");
        adBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        AdLoader loader = new AdLoader.Builder(this, getString(R.string.native_advanced_adunit))
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        if (ad != null) {
                            adView.render(ad);
                        }
                    }
                }).forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                        if (ad != null) {
                            adView.render(ad);
                        }
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                }).withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build()).build();
        loader.loadAd(adBuilder.build());
    }


    protected void setCoordinatorLayout(CoordinatorLayout layout) {
        mCoordinatorLayout = layout;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause limit delivery to the foreground
        // activity; because the subscriber is sticky, an event posted while this screen was paused
        // is delivered on the next registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    protected void showInterstitial() {
        mInterstitialAd.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra reads as false, so ordinary new intents pass through untouched.
        boolean killSelf = intent.getBooleanExtra(KILL_SELF, false);
        if (killSelf) {
            finish();
            showInterstitial();
        }

    }

    protected void exitApp() {
        // CLEAR_TOP with SINGLE_TOP removes the activities above an existing MainActivity and
        // hands this intent to that instance's onNewIntent instead of creating a new one, where
        // the kill_self extra makes a BaseActivity finish.
        Intent launcherIntent = new Intent(this, MainActivity.class);
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launcherIntent.putExtra(KILL_SELF, true);
        startActivity(launcherIntent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onResponseReceived(final DownloadModel responseModel) throws FileNotFoundException {

        Log.i(LOGGER_TAG, responseModel.getTag().name());

        // Removing the sticky copy stops the same download result from being delivered again on
        // the next resume or to another registered screen.
        EventBus.getDefault().removeStickyEvent(responseModel);

        int title = -1;

        // Picks the snackbar message by the download's tag, so launcher and wallpaper downloads
        // each get their own title.
        switch (responseModel.getTag()) {
            case LauncherApk:
                title = R.string.message_title_launcher_downloaded;
                break;
            case WallpaperApk:
                title = R.string.message_title_wallpaper_downloaded;
                break;
        }
        if (mCoordinatorLayout != null) {
            // LENGTH_INDEFINITE keeps the snackbar up until the Install action dismisses it.
            final Snackbar snackbar = Snackbar.make(mCoordinatorLayout, title, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.btn_title_install, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A FileNotFoundException from opening the file is only printed, and the
                        // snackbar is dismissed either way.
                        Downloader.openFile(BaseActivity.this, responseModel.getDownloadReference());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    snackbar.dismiss();
                }
            });
            snackbar.show();
        }
    }
}
