/*
 * Shows one banner fragment full screen, chosen by the "t1_content_type" extra. onCreate reads the
 * extras and hands them to DisplayBanner, which adds the matching fragment to the container. The
 * activity then closes itself on a touch outside the fragment's view or on pause, and ignores the
 * back key. Failures while adding the fragment are logged and reported through EventException, and
 * the activity stays open.
 */
package com.zennonex.targetone.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zennonex.targetone.BannerFragment.CoverFragment;
import com.zennonex.targetone.BannerFragment.HalfInterstitialFragment;
import com.zennonex.targetone.BannerFragment.InterstitialFragment;
import com.zennonex.targetone.BannerFragment.StickyFooterFragment;
import com.zennonex.targetone.BannerFragment.StickyHeaderFragment;
import com.zennonex.targetone.R;
import com.zennonex.targetone.events.EventException;

public class BannerActivity extends Activity{
    private static final String TAG = BannerActivity.class.getName();
    /**
     * Stays null until DisplayBanner matches a code, and onTouchEvent uses that to decide whether
     * there is a hit area at all.
     */
    private Fragment bannerFragment;
    private FragmentTransaction bannerTransaction;
    private FragmentManager bannerManeger;
    private String bannerType;
    private String animatedType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags are set before setContentView so the layout is laid out without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_banner);
        Bundle extras = getIntent().getExtras();
        // With no extras at all nothing is added, and the empty screen closes on the first touch
        // or on pause.
        if (extras != null)  {
            bannerType = extras.getString("t1_content_type");
            animatedType =  extras.getString("animatedType");
            try {
                DisplayBanner(bannerType, extras);
            } catch (Exception e) {
                Log.e(TAG, "BannerActivity:onCreate()"+e);
                // Only the exception's string form and the method label are sent; the page field
                // is null.
                new EventException().eventException(getApplicationContext(), null, e + "", "BannerActivity:onCreate()");
            }
        }
    }

    /**
     * Adds the fragment for the given code into fragment_banner_container and passes the whole
     * extras bundle as its arguments. An unknown code adds nothing. A null code finishes the
     * activity.
     */
    private void DisplayBanner(String contentType, Bundle bundle) {
        if(contentType != null) {
            // Content type codes: 1 interstitial, 2 cover, 3 half interstitial, 4 sticky header, 5 sticky footer
            switch (contentType) {
                // Every case repeats the same steps with a different fragment class. Arguments are
                // set after add but before commit, while the fragment is not yet active, so the
                // fragment can read them once the transaction runs.
                case "2":
                    bannerFragment = new CoverFragment();
                    bannerManeger = getFragmentManager();
                    bannerTransaction = bannerManeger.beginTransaction();
                    bannerTransaction.add(R.id.fragment_banner_container, bannerFragment);
                    bannerFragment.setArguments(bundle);
                    bannerTransaction.commit();
                    break;
                case "4":
                    bannerFragment = new StickyHeaderFragment();
                    bannerManeger = getFragmentManager();
                    bannerTransaction = bannerManeger.beginTransaction();
                    bannerTransaction.add(R.id.fragment_banner_container, bannerFragment);
                    bannerFragment.setArguments(bundle);
                    bannerTransaction.commit();
                    break;
                case "5":
                    bannerFragment = new StickyFooterFragment();
                    bannerManeger = getFragmentManager();
                    bannerTransaction = bannerManeger.beginTransaction();
                    bannerTransaction.add(R.id.fragment_banner_container, bannerFragment);
                    bannerFragment.setArguments(bundle);
                    bannerTransaction.commit();
                    break;
                case "1":
                    bannerFragment = new InterstitialFragment();
                    bannerManeger = getFragmentManager();
                    bannerTransaction = bannerManeger.beginTransaction();
                    bannerTransaction.add(R.id.fragment_banner_container, bannerFragment);
                    bannerFragment.setArguments(bundle);
                    bannerTransaction.commit();
                    break;
                case "3":
                    bannerFragment = new HalfInterstitialFragment();
                    bannerManeger = getFragmentManager();
                    bannerTransaction = bannerManeger.beginTransaction();
                    bannerTransaction.add(R.id.fragment_banner_container, bannerFragment);
                    bannerFragment.setArguments(bundle);
                    bannerTransaction.commit();
                    break;
            }
        }else{
            // This is also reached when extras exist but carry no "t1_content_type" key.
            finish();
        }
    }

    /**
     * Drops the manager and transaction references and calls finish(). onPause finishes the
     * activity too, so the banner never outlives the foreground.
     */
    protected void onDestroy() {
        super.onDestroy();
        bannerTransaction = null;
        bannerManeger = null;
        finish();
    }

    protected void onPause() {
        super.onPause();
        finish();
    }
    @Override
    public void onBackPressed() {
    }
    @Override
    public boolean onTouchEvent(MotionEvent pEvent) {
        Rect rect = new Rect(0, 0, 0, 0);
        // Without a banner the rect stays empty, so any touch closes the screen.
        if (bannerFragment != null)
            bannerFragment.getView().getHitRect(rect);
        // Example: a header view with hit rect left 0, top 0, right 1080, bottom 400 and a touch
        // at (500, 900) fails contains, so the activity finishes and consumes the event.
        if (!rect.contains((int) pEvent.getX(), (int) pEvent.getY()))
        {
            finish();
            return true;
        }
        // Touches inside the banner's rect that no view consumed fall through to the default
        // handling.
        return super.onTouchEvent(pEvent);
    }
}
