/*
 * Gives an AdWhirl layout handlers for its ad networks, bound to one activity and layout. Each
 * handler either rolls over to the next network at once or builds a banner view and hands it to
 * the layout. Handing a banner over always resets rollover, posts a ViewAdRunnable on the layout's
 * handler, and schedules the next rotation.
 */
package com.lorravik.common;

import android.app.Activity;

import com.adwhirl.AdWhirlLayout;
import com.appbrain.AppBrainBanner;
import com.mopub.mobileads.MoPubView;

public class MxAdsInterface implements AdWhirlLayout.AdWhirlInterface {

    protected Activity activity = null;
    protected AdWhirlLayout adWhirlLayout = null;

    public MxAdsInterface(AdWhirlLayout layout, Activity act) {
        activity = act;
        adWhirlLayout = layout;
    }

    public void adWhirlGeneric() {
    }

    /**
     * These handlers show no ad and immediately pass the slot to the next network.
     */
    public void test() {
        adWhirlLayout.rollover();
    }

    public void test(String key) {
        adWhirlLayout.rollover();
    }

    public void adsMobclix(String key){
        adWhirlLayout.rollover();
    }

    public void adsMopub(String key){
        MoPubView mAdView = new MoPubView(activity);
        mAdView.setAdUnitId(key);

        // Fires when the MoPub ad loads; the view is posted through the handler and the next
        // rotation is scheduled.
        mAdView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener() {
            public void OnAdLoaded(MoPubView adView) {
                adWhirlLayout.adWhirlManager.resetRollover();
                adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, adView));
                adWhirlLayout.rotateThreadedDelayed();
            }
        });

        // On failure the slot moves on to the next network, and the failed view is destroyed.
        mAdView.setOnAdFailedListener(new MoPubView.OnAdFailedListener() {
            public void OnAdFailed(MoPubView adView) {
                adWhirlLayout.rollover();
                adView.destroy();
            }
        });

        mAdView.loadAd();
    }

    public void adsGreystripe(String key){
        adWhirlLayout.rollover();
    }

    public void fetchAppLift(){
        adsApplift();
    }

    public void adsApplift(){
        // The banner is handed to the layout right after requestAd, without waiting for any load
        // result.
        AppBrainBanner banner = new AppBrainBanner(activity);
        banner.requestAd();
        adWhirlLayout.adWhirlManager.resetRollover();
        adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, banner));
        adWhirlLayout.rotateThreadedDelayed();
    }
}
