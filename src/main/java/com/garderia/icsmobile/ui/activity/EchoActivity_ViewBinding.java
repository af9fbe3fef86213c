/*
 * Connects EchoActivity to its layout. The constructor finds two progress bars and two buttons in
 * the source view and stores them in the activity's fields, wires the stop button to onEchoDone
 * and the help button to onHelp through debouncing click listeners, and copies three string
 * resources into helpUrl, echoFailed and home. unbind reverses this once, clearing the fields and
 * listeners; a second call throws IllegalStateException.
 */
package com.garderia.icsmobile.ui.activity;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garderia.icsmobile.R;

public class EchoActivity_ViewBinding implements Unbinder {
  private EchoActivity target;

  private View view2131230799;

  private View view2131230798;

  public EchoActivity_ViewBinding(EchoActivity target) {
    // Uses the window's decor view as the source, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  public EchoActivity_ViewBinding(final EchoActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an error naming the field when the id is missing from the
    // layout or the view has another class.
    target.videoProgress = Utils.findRequiredViewAsType(source, R.id.video_progress, "field 'videoProgress'", ProgressBar.class);
    target.continueReadyProgress = Utils.findRequiredViewAsType(source, R.id.continue_ready_progress, "field 'continueReadyProgress'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.echo_stop, "field 'echoStop' and method 'onEchoDone'");
    target.echoStop = Utils.castView(view, R.id.echo_stop, "field 'echoStop'", Button.class);
    // The clicked views are kept so unbind can remove their listeners.
    view2131230799 = view;
    // DebouncingOnClickListener ignores a click that comes before the previous one has cleared, so
    // a quick double tap does not call onEchoDone twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEchoDone();
      }
    });
    view = Utils.findRequiredView(source, R.id.echo_help, "field 'echoHelp' and method 'onHelp'");
    target.echoHelp = Utils.castView(view, R.id.echo_help, "field 'echoHelp'", ImageButton.class);
    view2131230798 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHelp();
      }
    });

    Resources res = source.getContext().getResources();
    target.helpUrl = res.getString(R.string.echo_help_url);
    target.echoFailed = res.getString(R.string.echo_failed);
    target.home = res.getString(R.string.echo_button_home);
  }

  @Override
  public void unbind() {
    EchoActivity target = this.target;
    // target doubles as the bound flag: it is cleared first, so any later unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.videoProgress = null;
    target.continueReadyProgress = null;
    target.echoStop = null;
    target.echoHelp = null;

    view2131230799.setOnClickListener(null);
    view2131230799 = null;
    view2131230798.setOnClickListener(null);
    view2131230798 = null;
  }
}
