/*
 * Shows one album image per pager page. The image URL arrives as a fragment argument, and the
 * shared Volley cache is checked first. On a miss, an ImageRequest fetches the image while a
 * spinner shows, until it succeeds or fails. Tapping the image slides the hosting
 * ViewAlbumActivity's toolbar away or back, and a load error brings the toolbar back and shows a
 * Toast; the fragment assumes its activity is a ViewAlbumActivity.
 */
package com.miraren.kdovp.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.view.TouchImageView;

public class AlbumImageFragment extends Fragment {

    /**
     * On success the image view, hidden while loading, becomes visible and the spinner is removed.
     */
    private Response.Listener<Bitmap> createImageListener(final TouchImageView imageView, final ProgressBar progressBar) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                imageView.setImageBitmap(response);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        };
    }

    /**
     * A failed load hides the spinner and shows the toolbar again so the user can still navigate
     * back; the activity checks cover a fragment that is no longer attached.
     */
    private Response.ErrorListener createErrorListener(final ProgressBar progressBar) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                if (getActivity() != null && ((ViewAlbumActivity) getActivity()).toolbar != null) {
                    ((ViewAlbumActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
                    com.nineoldandroids.view.ViewPropertyAnimator.animate(((ViewAlbumActivity) getActivity()).toolbar).translationY(0f).start();
                    Toast.makeText(getActivity(), "Error loading image", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * The argument is the image URL itself; it serves both as the cache key and as the request
     * URL.
     */
    public static AlbumImageFragment newInstance(String hashedKey) {
        AlbumImageFragment fragment = new AlbumImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.miraren.IMAGE_KEY", hashedKey);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_album_fragment, container, false);
        final TouchImageView imgImageView = view.findViewById(R.id.image);
        final ProgressBar progressBar = view.findViewById(R.id.loading);

        //check request cache
        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(this.getArguments().getString("com.miraren.IMAGE_KEY"));
        // A cache hit is decoded synchronously on this thread; a miss queues a network request
        // whose response is cached for later use, including the activity's Save action.
        if (entry == null) {
            //not in cache, load from server
            progressBar.setVisibility(View.VISIBLE);
            ResizableImageRequest request = new ResizableImageRequest(this.getArguments().getString("com.miraren.IMAGE_KEY"), createImageListener(imgImageView, progressBar), 0, 0, Bitmap.Config.ARGB_8888, createErrorListener(progressBar));
            request.setShouldCache(true);
            // 20 second timeout, up to 2 retries, with a backoff multiplier of 1.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1f));
            request.setPriority(Request.Priority.HIGH);
            RequestManager.getInstance().addToRequestQueue(request, "Request Album Image");
            // Kept hidden until the response listener shows it, so only the spinner is visible
            // while loading.
            imgImageView.setVisibility(View.GONE);
        } else {
            //load from cache
            progressBar.setVisibility(View.GONE);
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            imgImageView.setImageBitmap(imageBitmap);
        }
        imgImageView.setOnClickListener(new View.OnClickListener() {
            // Per-listener flag starting in the shown state; each page's fragment keeps its own
            // copy.
            boolean toolbarHidden = false;

            @Override
            public void onClick(View v) {
                // Does nothing while the activity's toolbar field is unset.
                if (((ViewAlbumActivity) getActivity()).toolbar != null) {
                    if (!toolbarHidden) {
                        //shift up using animation
                        com.nineoldandroids.view.ViewPropertyAnimator.animate(((ViewAlbumActivity) getActivity()).toolbar).translationY(-((ViewAlbumActivity) getActivity()).toolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
                        toolbarHidden = true;
                    } else {
                        //shown finally
                        toolbarHidden = false;
                        com.nineoldandroids.view.ViewPropertyAnimator.animate(((ViewAlbumActivity) getActivity()).toolbar).translationY(0f).setInterpolator(new AccelerateInterpolator()).start();
                    }
                }
            }
        });
        return view;
    }
}
