/*
 * Binds a scheduled-visit row's date, time, name, facility and on-site views to a
 * ScheduledViewHolder, and fills in its configuration values from resources. The holder's
 * constructor calls this binding before it chooses a cancel button, because that choice reads
 * isTablet. unbind may run once and nulls only the views, leaving the resource values in place.
 */
package com.garderia.icsmobile.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garderia.icsmobile.R;

public class VisitInfoAdapter$ScheduledViewHolder_ViewBinding implements Unbinder {
  private VisitInfoAdapter.ScheduledViewHolder target;

  @UiThread
  public VisitInfoAdapter$ScheduledViewHolder_ViewBinding(VisitInfoAdapter.ScheduledViewHolder target, View source) {
    this.target = target;

    // monthDivider is bound as a plain View because the adapter only toggles its visibility.
    target.monthDivider = Utils.findRequiredView(source, R.id.month_divider, "field 'monthDivider'");
    target.month = Utils.findRequiredViewAsType(source, R.id.month, "field 'month'", TextView.class);
    target.dayOfWeek = Utils.findRequiredViewAsType(source, R.id.day_of_week, "field 'dayOfWeek'", TextView.class);
    target.dayOfMonth = Utils.findRequiredViewAsType(source, R.id.day_of_month, "field 'dayOfMonth'", TextView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.facilityName = Utils.findRequiredViewAsType(source, R.id.facility_name, "field 'facilityName'", TextView.class);
    target.onSite = Utils.findRequiredViewAsType(source, R.id.on_site, "field 'onSite'", TextView.class);

    // Resource values are read from the row's own context, so isTablet and the format strings
    // match the configuration the row was inflated under.
    Context context = source.getContext();
    Resources res = context.getResources();
    // isTablet is read from a boolean resource, so it can differ between device configurations;
    // the holder uses it to pick one of two cancel button ids.
    target.isTablet = res.getBoolean(R.bool.is_tablet);
    // VisitInfoAdapter passes timeFormat the visit's start and end times, and passes nameFormat
    // the inmate's name and id, in that order.
    target.timeFormat = res.getString(R.string.scheduled_visit_time_format);
    target.nameFormat = res.getString(R.string.schedule_inmate_details);
  }

  @Override
  @CallSuper
  public void unbind() {
    VisitInfoAdapter.ScheduledViewHolder target = this.target;
    // A second call throws, since target was nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // cancelButton is not nulled here because this binding never set it; the holder assigns it
    // itself with findViewById.
    target.monthDivider = null;
    target.month = null;
    target.dayOfWeek = null;
    target.dayOfMonth = null;
    target.time = null;
    target.name = null;
    target.facilityName = null;
    target.onSite = null;
  }
}
