/*
 * Shows an ad view supplied by the caller inside this fragment's container. setAdView only stores
 * the view. onViewCreated finds the container, and onActivityCreated, which runs after it, moves
 * the stored view into it. setAdView must therefore be called before the activity-created step, or
 * nothing is attached.
 */
package com.miraren.kdovp.inbox;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.miraren.vvpoll.R;

public class NativeAdFragment extends Fragment {

    private View adView;
    private LinearLayout adContainer;

    public NativeAdFragment() {
        // Required empty public constructor
    }

    public static NativeAdFragment newInstance() {
        return new NativeAdFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.message_fragment_fb_native_ad, container, false);
    }


    /**
     * Clears the container so it holds only this view, and detaches the view from any earlier
     * parent, because a view with a parent cannot be added to another.
     */
    private void attachAdView(View view) {

        if (view == null) {
            return;
        }

        adContainer.removeAllViews();

        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        adContainer.addView(view, 0);
        adContainer.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setAdView(View view) {
        adView = view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        attachAdView(adView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adContainer = view.findViewById(R.id.nativeAdContainer);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
