/*
 * Shows one image filling a pager page. The URL and the cache key travel in the fragment's
 * arguments; onCreateView builds a FrameLayout in code with the image and a centered spinner on
 * top. Picasso loads the URL, keys its cache by the document path, hides the spinner on success or
 * failure, and shows a placeholder resource on failure.
 */
package com.weltabex.doctorapp.viewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.weltabex.doctorapp.R;

/**
 * One page of ImagePagerActivity: the image at its URL, cached under its document path as
 * elsewhere in the app, with a spinner until it has loaded.
 */
public class ImageDetailFragment extends Fragment {

    private static final String ARG_URL = "url";
    private static final String ARG_PATH = "path";

    /**
     * Values go into the arguments Bundle, which survives when the system recreates the fragment,
     * unlike constructor parameters.
     */
    public static ImageDetailFragment newInstance(String imageUrl, String imagePath) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, imageUrl);
        args.putString(ARG_PATH, imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        ImageView imageView = new ImageView(getActivity());
        // FIT_CENTER shows the whole image, scaled to fit the page with its aspect ratio kept.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final ProgressBar loading = new ProgressBar(getActivity());
        // Added after the image so it draws on top of it.
        root.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The path, not the URL, names the cache entry, so a document fetched again through a
        // different URL reuses the cached image.
        Picasso.with(getActivity())
                .load(getArguments().getString(ARG_URL))
                .stableKey(getArguments().getString(ARG_PATH))
                .error(R.mipmap.check_report_list_background)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        // Picasso has already put the error placeholder into the view, so only the
                        // spinner needs hiding.
                        loading.setVisibility(View.GONE);
                    }
                });
        return root;
    }
}
