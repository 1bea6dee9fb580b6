/*
 * Builds the activity's only view in code and keeps it for getCurrentView, so callers get the
 * container that fragments are added into.
 */
package com.dorralio.mynba2k23;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher activity. Its content is one view with an id, the view that the video and camera
 * fragments are added into. The native engine is not part of this project, so nothing is loaded.
 */
public class StaticLibLoader extends FragmentActivity {
    private View mCurrentView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        // The id must be set before any fragment transaction targets R.id.current_view.
        layout.setId(R.id.current_view);
        setContentView(layout);
        mCurrentView = layout;
    }

    public View getCurrentView() {
        return mCurrentView;
    }
}
