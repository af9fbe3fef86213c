/*
 * Binds a VisitInfoFragment to its layout: the constructor writes four text views found under the
 * fragment's root view, plus two colors and three strings from that view's resources, straight
 * into the fragment's fields. unbind() later clears the view fields.
 */
package com.garderia.icsmobile.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garderia.icsmobile.R;

public class VisitInfoFragment_ViewBinding implements Unbinder {
    private VisitInfoFragment target;

    public VisitInfoFragment_ViewBinding(VisitInfoFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or is not a TextView, and the quoted
        // text names the field in that error.
        target.timeRemaining = Utils.findRequiredViewAsType(source, R.id.visit_time_remaining, "field 'timeRemaining'", TextView.class);
        target.inmateDetails = Utils.findRequiredViewAsType(source, R.id.visit_inmate_details, "field 'inmateDetails'", TextView.class);
        target.agencyName = Utils.findRequiredViewAsType(source, R.id.visit_agency_name, "field 'agencyName'", TextView.class);
        target.facilityTime = Utils.findRequiredViewAsType(source, R.id.visit_facility_time, "field 'facilityTime'", TextView.class);

        // Colors and strings come from the source view's context, so they follow that view's
        // configuration.
        Context context = source.getContext();
        Resources res = context.getResources();
        target.timeRemaining1Color = ContextCompat.getColor(context, R.color.time_remaining_1);
        target.timeRemaining3Color = ContextCompat.getColor(context, R.color.time_remaining_3);
        target.inmateDetailsTemplate = res.getString(R.string.schedule_inmate_details);
        target.timeRemainingHour = res.getString(R.string.time_hour);
        target.timeRemainingMinutes = res.getString(R.string.time_minutes);
    }

    @Override
    public void unbind() {
        VisitInfoFragment target = this.target;
        // target was set to null by the first unbind, so a second call fails here rather than
        // passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only the view references are cleared; the colors and strings stay on the fragment.
        target.timeRemaining = null;
        target.inmateDetails = null;
        target.agencyName = null;
        target.facilityTime = null;
    }
}
