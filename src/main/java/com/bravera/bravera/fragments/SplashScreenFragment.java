package com.bravera.bravera.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.bravera.bravera.R;
import com.bravera.bravera.helpers.CustomLog;

/**
 * Full-screen splash shown over the whole activity while the app starts, downloads or logs out.
 * The argument "loadingBar" decides whether an indeterminate progress bar is shown.
 */
public class SplashScreenFragment extends Fragment {

    private static final String LOG_TAG = "SplashScreenFragment";
    private static final String ARGUMENT_LOADING_BAR = "loadingBar";

    private ProgressBar progressBar;

    /**
     * Showing an instance that is already added keeps its view and runs no lifecycle method, so
     * the argument is read again before every frame the splash draws.
     */
    private final ViewTreeObserver.OnPreDrawListener loadingBarArgumentListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // A change cancels this frame so the next one is drawn with the new visibility.
            return !updateLoadingBar();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CustomLog.callingMethod(LOG_TAG);

        View view = inflater.inflate(R.layout.splash_screen, container, false);
        progressBar = view.findViewById(R.id.splash_screen_progress_bar);
        updateLoadingBar();
        // The listener is held by the window's tree observer only while the view is attached.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attachedView) {
                attachedView.getViewTreeObserver().addOnPreDrawListener(loadingBarArgumentListener);
            }

            @Override
            public void onViewDetachedFromWindow(View detachedView) {
                detachedView.getViewTreeObserver().removeOnPreDrawListener(loadingBarArgumentListener);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        CustomLog.callingMethod(LOG_TAG);

        progressBar = null;
        super.onDestroyView();
    }

    /**
     * Shows or hides the progress bar as the "loadingBar" argument says. Returns true when the
     * visibility changed.
     */
    private boolean updateLoadingBar() {
        if (progressBar == null) {
            return false;
        }

        Bundle arguments = getArguments();
        boolean showLoadingBar = arguments != null && arguments.getBoolean(ARGUMENT_LOADING_BAR, false);
        int visibility = showLoadingBar ? View.VISIBLE : View.GONE;

        if (progressBar.getVisibility() == visibility) {
            return false;
        }

        CustomLog.d(LOG_TAG, "Splash screen loading bar shown: " + showLoadingBar);
        progressBar.setVisibility(visibility);
        return true;
    }
}
