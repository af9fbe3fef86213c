/*
 * Extends the scheduled-visit binding with the joinable holder's join button. The parent
 * constructor binds all shared fields first, then joinButton is looked up. unbind clears
 * joinButton and then delegates to the parent, which keeps its own target reference and applies
 * its own already-cleared check.
 */
package com.garderia.icsmobile.ui.adapter;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import com.garderia.icsmobile.R;

public class VisitInfoAdapter$JoinableViewHolder_ViewBinding extends VisitInfoAdapter$ScheduledViewHolder_ViewBinding {
  private VisitInfoAdapter.JoinableViewHolder target;

  @UiThread
  public VisitInfoAdapter$JoinableViewHolder_ViewBinding(VisitInfoAdapter.JoinableViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.joinButton = Utils.findRequiredView(source, R.id.join_button, "field 'joinButton'");
  }

  @Override
  public void unbind() {
    VisitInfoAdapter.JoinableViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.joinButton = null;

    // Called last, so the parent's fields are cleared only after this subclass's own check has
    // passed.
    super.unbind();
  }
}
