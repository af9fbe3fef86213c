// Part of the Robolectric host, not of the app: Robolectric's finishAffinity finishes only the
// activity that calls it. This shadow notes the call, so that the host (Device) also closes every
// activity below it in the task, as Android does.
package stubs;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowFinishAffinity extends ShadowActivity {
    private boolean affinityFinished;

    @Implementation
    @Override
    protected void finishAffinity() {
        super.finishAffinity();
        affinityFinished = true;
    }

    /** Whether this activity has called finishAffinity. */
    static boolean calledBy(Activity activity) {
        Object shadow = Shadow.extract(activity);
        return shadow instanceof ShadowFinishAffinity && ((ShadowFinishAffinity) shadow).affinityFinished;
    }
}
