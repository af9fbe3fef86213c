/*
 * Attaches VideoFragment's main video surface, its echo camera surface and the layout resized by
 * setVideoSize to the fragment's fields. The constructor fails at once if any of the three ids is
 * missing from the source view or has the wrong type. unbind clears the fields, and a second
 * unbind throws because the target is already gone.
 */
package com.garderia.icsmobile.ui.fragment;

import android.view.SurfaceView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garderia.icsmobile.R;

/**
 * Binds VideoFragment's two video surfaces and the layout that setVideoSize resizes.
 */
public class VideoFragment_ViewBinding implements Unbinder {
    private VideoFragment target;

    public VideoFragment_ViewBinding(VideoFragment target, View source) {
        this.target = target;

        target.sv = Utils.findRequiredViewAsType(source, R.id.main_video_view, "field 'sv'", SurfaceView.class);
        target.cam = Utils.findRequiredViewAsType(source, R.id.echo_video_view, "field 'cam'", SurfaceView.class);
        target.rootView = Utils.findRequiredView(source, R.id.main_video_layout, "field 'rootView'");
    }

    @Override
    public void unbind() {
        VideoFragment target = this.target;
        // Only the first unbind can pass; target is cleared right after this check.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.sv = null;
        target.cam = null;
        target.rootView = null;
    }
}
