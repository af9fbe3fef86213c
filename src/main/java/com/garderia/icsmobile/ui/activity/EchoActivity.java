/*
 * Runs a microphone and camera test before a visit. onCreate takes vproxy, visit and info from the
 * intent and switches audio to in-call mode on the speakerphone; onStart shows AboutEchoDialog
 * until it is accepted, and acceptance (or a later start after acceptance) calls reStun, which
 * starts a fresh VideoVisit named echo on the vproxy URL. In onNewPorts, vproxy.echo is sent with
 * echo's ports, and on success a video fragment and an info fragment are added and the stop button
 * appears after a delay. Pressing stop calls onEchoDone, which sends vproxy.stop and then moves to
 * the rules screen, or home for a dummy visit; onPause, onStop and onDestroy tear down the
 * session, fragments and audio routing in turn.
 */
package com.garderia.icsmobile.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.garderia.icsmobile.ICSInformation;
import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VProxy;
import com.garderia.icsmobile.VProxyListener;
import com.garderia.icsmobile.VProxyService;
import com.garderia.icsmobile.VideoVisit;
import com.garderia.icsmobile.ui.dialog.AboutEchoDialog;
import com.garderia.icsmobile.ui.fragment.EchoInfoFragment;
import com.garderia.icsmobile.ui.fragment.VideoFragment;

import org.json.JSONObject;

/**
 * Displays the mic/camera test, and handles navigating to the rules prompt after the test finishes.
 */

public class EchoActivity extends AppCompatActivity
  implements VideoVisit.VideoListener, VideoFragment.Listener, EchoInfoFragment.Listener {
  private static final String TAG              = "EchoActivity";
  private static final String VIDEO_FRAG       = "Video";
  private static final String INFO_FRAG        = "EchoInfo";

  /**
   * Saved-state key for badQuality.
   */
  private static final String BAD_QUALITY      = "BAD_QUALITY";

  private static final String KICK_OUT         = "KICK_OUT";
  /**
   * Keys shared by the intent built in newInstance, the extras read in onCreate and the saved
   * instance state.
   */
  public  static final String VPROXY           = "VProxy";
  public  static final String VISIT            = "Visit";
  public  static final String ICS_INFO         = "ICSInfo";

  /**
   * Milliseconds between adding the test fragments and showing echoStop in place of
   * continueReadyProgress.
   */
  private static final int    CONTINUE_READY_DELAY = 3000;

  // bound by EchoActivity_ViewBinding
  ProgressBar   videoProgress;
  ProgressBar   continueReadyProgress;
  Button        echoStop;
  ImageButton   echoHelp;

  /**
   * Filled from string resources by EchoActivity_ViewBinding; home becomes the stop button's label
   * when there is no real visit.
   */
  String        helpUrl;
  String        echoFailed;
  String        home;

  private VProxy                vproxy;
  /**
   * The visit handed in by the caller; it is checked for dummy and passed on to EchoInfoFragment
   * and RulesActivity, but never started here.
   */
  private VideoVisit            visit;
  private AboutEchoDialog       aboutEcho;
  private ICSInformation        info;
  /**
   * VideoVisit for the test itself, recreated by every reStun; its stunned ports go into
   * vproxy.echo and onStop stops it.
   */
  private VideoVisit            echo;
  private VideoFragment         videoFragment;
  private EchoInfoFragment      echoFragment;
  private boolean               badQuality;
  /**
   * True once onEchoDone has sent vproxy.stop, so onPause does not send a second stop.
   */
  private boolean               stopSent;
  /**
   * dialogShown becomes true when AboutEchoDialog is first shown; dialogAccepted becomes true only
   * when its success runnable runs, and gates both reStun in onStart and the stop in onPause.
   */
  private boolean               dialogShown;
  private boolean               dialogAccepted;

  /**
   * Builds the launch intent. visit must be non-null because its VisitInfo is read for the dummy
   * check, and a dummy visit only logs a warning.
   */
  public static Intent newInstance(Context c, VProxy vproxy, VideoVisit visit, ICSInformation info) {
    if(visit.getVisitInfo().isDummy()) Log.w(TAG, "dummy visit passed! if this is not a visit-less test something is wrong");

    Intent echo = new Intent(c, EchoActivity.class);
    echo.putExtra(VPROXY, vproxy);
    echo.putExtra(VISIT, visit);
    echo.putExtra(ICS_INFO, info);
    return echo;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_echo);
    // Fills the view and string fields through EchoActivity_ViewBinding; it must follow
    // setContentView so the views exist.
    ButterKnife.bind(this);
    ActionBar bar = getSupportActionBar();
    if(bar != null)
      bar.setDisplayHomeAsUpEnabled(true);
    Bundle extras = getIntent().getExtras();
    if(extras != null) {
      vproxy = extras.getParcelable(VPROXY);
      visit = extras.getParcelable(VISIT);
      info = extras.getParcelable(ICS_INFO);
    }
    // Without a real visit nextActivity goes home rather than to RulesActivity, so the stop button
    // is labelled for that.
    if(visit == null || visit.getVisitInfo().isDummy()) {
      echoStop.setText(home);
    }

    dialogShown     = false;
    dialogAccepted  = false;

    aboutEcho = new AboutEchoDialog();
    // Accepting the dialog records acceptance and starts the test at once; onStart only restarts
    // it on later starts.
    aboutEcho.setSuccessRunnable(new Runnable() {
      @Override
      public void run() {
        dialogAccepted = true;
        reStun();
      }
    });

    Log.d(TAG, "Setting AudioManager");
    // Routes audio like a call: the volume keys adjust the voice-call stream and output goes to
    // the speakerphone until onDestroy restores normal mode.
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    am.setSpeakerphoneOn(true);
    am.setMode(AudioManager.MODE_IN_CALL);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    // super.onBackPressed has already finished this screen. With no info (which nextActivity
    // treats as a launch from a browser) the whole task is closed; otherwise VProxyService is
    // stopped and the home screen starts in a cleared task.
    if (info == null) {
      ActivityCompat.finishAffinity(this);
    } else {
      stopService(new Intent(this, VProxyService.class));
      Intent intent = HomeScreenActivity.newInstance(this, info, true);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // vproxy is pointed at this instance on each start. A dialog that was shown but not accepted
    // is shown again, since onPause dismisses it; once it has been accepted, later starts restart
    // the test directly.
    vproxy.setActivity(this);
    if(dialogShown && dialogAccepted) {
      reStun();
    } else {
      dialogShown = true;
      aboutEcho.show(getSupportFragmentManager(), null);
    }
  }

  /**
   * Each call makes a new VideoVisit, so a return to this screen gets fresh ports; its results
   * come back through this activity's VideoListener methods.
   */
  private void reStun() {
    echo = new VideoVisit();
    echo.setListener(this);
    echo.startNice(vproxy.getUrl());
  }

  @Override
  public void onPause() {
    super.onPause();

    // Only a started test needs stopping: before acceptance nothing was sent, and after onEchoDone
    // the stop has already gone out.
    if (!stopSent && dialogAccepted) {
      vproxy.stopAndIgnore();
    }

    if(aboutEcho != null && aboutEcho.isAdded()) {
      aboutEcho.dismiss();
    }

    // videoFragment and echoFragment are created together in onNewPorts, so a non-null
    // videoFragment means echoFragment is set too. Removing both lets the next onStart add fresh
    // fragments for the new echo.
    if (videoFragment != null) {
      Log.d(TAG, "stopping pipeline");
      videoFragment.killPipeline();
      echoFragment.stopTimer();
      Log.d(TAG, "removing video fragment");
      getSupportFragmentManager()
              .beginTransaction()
              .remove(videoFragment)
              .remove(echoFragment)
              .commit();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // echo is null until the dialog has been accepted and reStun has run.
    if(echo != null) {
      Log.d(TAG, "stopping Nice");
      echo.stopNice();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The call routing set in onCreate lasts while this screen is in the task, through the visit
    // it leads to, and is undone when it goes.
    AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    am.setSpeakerphoneOn(false);
    am.setMode(AudioManager.MODE_NORMAL);
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Saves the three parcelables read from the intent plus badQuality; onRestoreInstanceState
    // reads them back under the same keys.
    state.putParcelable(VPROXY, vproxy);
    state.putParcelable(VISIT, visit);
    state.putParcelable(ICS_INFO, info);
    state.putBoolean(BAD_QUALITY, badQuality);
  }

  @Override
  public void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);

    vproxy = state.getParcelable(VPROXY);
    visit = state.getParcelable(VISIT);
    info = state.getParcelable(ICS_INFO);
    badQuality = state.getBoolean(BAD_QUALITY);
    // The restored vproxy is pointed at this activity again.
    vproxy.setActivity(this);
  }

  @Override
  public void onNewPorts() {
    // Captures this for the anonymous listener, where this would mean the VProxyListener. The echo
    // request carries echo's stunned audio and video ports, so echo must already have been set by
    // reStun; any error sends the user home through echoError.
    final EchoInfoFragment.Listener listener = this;
    vproxy.echo(new VProxyListener() {
      @Override
      public void onVProxySuccess(JSONObject result) {
        videoFragment = VideoFragment.newInstance(echo, vproxy);
        echoFragment = EchoInfoFragment.newInstance(visit);
        echoFragment.setListener(listener);

        getSupportFragmentManager()
          .beginTransaction()
          .add(R.id.video_view, videoFragment, VIDEO_FRAG)
          .add(R.id.echo_view, echoFragment, INFO_FRAG)
          .commit();
        // Runs on the UI thread CONTINUE_READY_DELAY ms (3000) after the fragments are added,
        // swapping the waiting progress bar for the stop button.
        echoStop.postDelayed(new Runnable() {
          @Override
          public void run() {
            continueReadyProgress.setVisibility(View.GONE);
            echoStop.setVisibility(View.VISIBLE);
          }
        }, CONTINUE_READY_DELAY);
      }

      @Override
      public void onVProxyError(int error) {
        // Both error forms lead to the same handling.
        onVProxyError();
      }

      @Override
      public void onVProxyError() {
        Log.e(TAG, "Failed to get response in echo test from ECHO");
        echoError();
      }
    }, echo.getAudio().getStunnedPort(), echo.getVideo().getStunnedPort());
  }

  @Override
  public void onVisitStart() {
    // This screen never starts a real visit, so this callback is only logged.
    Log.e(TAG, "got VideoVisit.onVisitStart, something is wrong!");
  }

  @SuppressWarnings("unused")
  public void onHelp() {
    // badQuality is set first either way. helpUrl opens in any app that handles VIEW; if none
    // resolves, the user is told and sent home in a cleared task.
    badQuality = true;

    Log.i(TAG, "help button pressed, going to " + helpUrl);
    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
    urlIntent.setData(Uri.parse(helpUrl));
    if (urlIntent.resolveActivity(getPackageManager()) == null) {
      Toast.makeText(this, "Unable to go to help page, please install a browser", Toast.LENGTH_SHORT).show();
      Intent returnToHome = HomeScreenActivity.newInstance(this, info, false);
      returnToHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(returnToHome);
    } else {
      startActivity(urlIntent);
    }
  }

  /**
   * Stops media and the timer before leaving. A dummy visit ends here: with no info the task is
   * closed, otherwise home starts in a cleared task; a real visit goes on to RulesActivity with
   * the same vproxy, visit and info.
   */
  private void nextActivity() {
    if(videoFragment != null) {
      videoFragment.killPipeline();
    }
    if(echoFragment != null) {
      echoFragment.stopTimer();
    }
    if(visit.getVisitInfo().isDummy()) {
      if(info == null) {
        Log.i(TAG, "info is null; assuming app was launched from browser");
        ActivityCompat.finishAffinity(this);
      } else {
        Intent home = HomeScreenActivity.newInstance(this, info, false);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(home);
      }
    } else {
      startActivity(RulesActivity.newInstance(this, vproxy, visit, this.info));
    }
  }

  /**
   * Shows echoFailed and starts home in a cleared task, dropping this screen and everything under
   * it.
   */
  private void echoError() {
    Toast.makeText(this, echoFailed, Toast.LENGTH_SHORT).show();
    Intent returnToHome = HomeScreenActivity.newInstance(this, info, false);
    returnToHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(returnToHome);
  }

  /**
   * Bound to echoStop by EchoActivity_ViewBinding. stopSent is set right after the request goes
   * out, before any reply, and success and failure both go on to nextActivity, so a failed stop
   * does not keep the user here.
   */
  @Override
  public void onEchoDone() {
    vproxy.stop(new VProxyListener() {
      @Override
      public void onVProxySuccess(JSONObject result) {
        Log.i(TAG, result.toString());
        nextActivity();
      }

      @Override
      public void onVProxyError(int error) {
        onVProxyError();
      }

      @Override
      public void onVProxyError() {
        Log.e(TAG, "Failed to get response in echo test from STOP");
        nextActivity();
      }
    });
    stopSent = true;
  }

  @Override
  public void onCameraSwitched() { /* null stub */ }

  @Override
  public void onCameraDead() {
    // A dead camera ends the test at once and sends the user home.
    Log.e(TAG, "native code reported a dead camera, panic!");
    Intent returnToHome = HomeScreenActivity.newInstance(this, info, false);
    returnToHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(returnToHome);
  }

  @Override
  public void onStreamDetected() { /* null stub */ }

  @Override
  public void onStreamInactive() { /* null stub */ }

  @Override
  public void onGStreamerInitialized() {
    // View.post moves hiding videoProgress onto the UI thread, so this callback can arrive on any
    // thread.
    videoProgress.post(new Runnable() {
      @Override
      public void run() {
        videoProgress.setVisibility(View.GONE);
      }
    });
  }
}
