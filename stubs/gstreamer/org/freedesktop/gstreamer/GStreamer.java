// Stand-in for GStreamer's Java class (org.freedesktop.gstreamer.GStreamer), which is outside
// code: the media pipeline itself is the stand-in library stubs/native/echo.c, so there is
// nothing to set up here.
package org.freedesktop.gstreamer;

import android.content.Context;

public final class GStreamer {
    public static void init(Context context) throws Exception {
    }
}
