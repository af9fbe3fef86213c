/*
 * Binds a VisitActivity's views, two click handlers and four strings to its fields, and clears
 * them again. The constructor looks up each view by id under a root view and assigns it to the
 * activity. It wires the end and camera buttons to the activity's sendVisitEnd and toggleCam
 * through debounced listeners, then reads the strings from resources. unbind may run once; it
 * nulls the view fields and detaches both listeners through the private view references kept for
 * that purpose.
 */
package com.garderia.icsmobile.ui.activity;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garderia.icsmobile.R;

public class VisitActivity_ViewBinding implements Unbinder {
  private VisitActivity target;

  @UiThread
  public VisitActivity_ViewBinding(VisitActivity target) {
    // Searches the whole window's decor view, so the activity's content view must already be set
    // before this binding is made.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VisitActivity_ViewBinding(final VisitActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails if its id is absent under source; the quoted text only names the
    // field in that failure.
    view = Utils.findRequiredView(source, R.id.visit_activity_root, "field 'rootView'");
    target.rootView = view;
    view = Utils.findRequiredView(source, R.id.waiting_to_start_view, "field 'waitingToStartView'");
    target.waitingToStartView = view;
    target.videoProgress = Utils.findRequiredViewAsType(source, R.id.video_progress, "field 'videoProgress'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.button_end, "field 'endVisit' and method 'sendVisitEnd'");
    target.endVisit = Utils.castView(view, R.id.button_end, "field 'endVisit'", Button.class);
    // The clicked view is kept in its own field so unbind can still remove the listener after
    // endVisit has been nulled.
    view2131230764 = view;
    // A debouncing listener collapses rapid repeated taps, so sendVisitEnd is not triggered
    // several times by one burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sendVisitEnd();
      }
    });
    view = Utils.findRequiredView(source, R.id.visit_toggle_cam, "field 'toggleCam' and method 'toggleCam'");
    target.toggleCam = Utils.castView(view, R.id.visit_toggle_cam, "field 'toggleCam'", FloatingActionButton.class);
    view2131230977 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleCam();
      }
    });

    // The strings come from the source view's context, so they follow that context's
    // configuration, such as its locale.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.visitEnded = res.getString(R.string.visit_ended);
    target.waitingParticipant = res.getString(R.string.visit_waiting_for_participant);
    target.verifiedWaiting = res.getString(R.string.visit_verified_and_waiting);
    target.verificationPending = res.getString(R.string.visit_verification_pending);
  }

  @Override
  @CallSuper
  public void unbind() {
    VisitActivity target = this.target;
    // A second unbind finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.waitingToStartView = null;
    target.videoProgress = null;
    target.endVisit = null;
    target.toggleCam = null;

    // Listeners are removed through the kept references, since the target's button fields were
    // cleared just above.
    view2131230764.setOnClickListener(null);
    view2131230764 = null;
    view2131230977.setOnClickListener(null);
    view2131230977 = null;
  }

  private View view2131230764;

  private View view2131230977;
}
