/*
 * Connects an EchoInfoFragment to an inflated layout: the constructor fills its two TextViews and
 * the format string, and unbind clears the views again so timer ticks after the view is gone skip
 * the text update.
 */
package com.garderia.icsmobile.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garderia.icsmobile.R;

public class EchoInfoFragment_ViewBinding implements Unbinder {
    private EchoInfoFragment target;

    public EchoInfoFragment_ViewBinding(EchoInfoFragment target, View source) {
        this.target = target;

        target.timeRemaining = Utils.findRequiredViewAsType(source, R.id.echo_time_remaining, "field 'timeRemaining'", TextView.class);
        target.agencyName = Utils.findRequiredViewAsType(source, R.id.echo_agency_name, "field 'agencyName'", TextView.class);

        Context context = source.getContext();
        Resources res = context.getResources();

        // The string is read once from resources and is left in place by unbind.
        target.timeRemainingSeconds = res.getString(R.string.time_seconds);
    }

    @Override
    public void unbind() {
        EchoInfoFragment target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.timeRemaining = null;
        target.agencyName = null;

        this.target = null;
    }
}
