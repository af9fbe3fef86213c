/*
 * Holds the state of one video visit: details parsed from JSON or built as a placeholder from an
 * agency, the audio and video send addresses, and two Nice agents, one for audio and one for
 * video, whose listeners report STUN results. startNice creates a fresh agent pair, and each
 * listener sets its shared port flag; when both flags are set, the VideoListener gets onNewPorts.
 * startIdleTimer ticks once a second, counting startDelay down to mark the visit in progress and
 * call onVisitStart, then counting duration down, then cancelling itself. The object is
 * Parcelable, but the listener and timer are not written to the parcel.
 */
package com.garderia.icsmobile;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This holds all the data necessary for one video visit.
 */
public class VideoVisit implements Parcelable
{
    private static final String TAG = "VideoVisit";

    private Nice audio;
    private Nice video;

    private int csn;
    private String audioSend;
    private String videoSend;
    private int duration;

    private boolean haveVideoPort;
    private boolean haveAudioPort;

    private int startDelay;
    private boolean inProgress;

    private VisitInfo visitInfo;
    private Timer timer;

    private boolean verifyVisitor;
    private boolean alreadyVerified;

    /**
     * Fills VisitInfo in chain order. If a key is missing or has the wrong type, the getter throws
     * JSONException, so the setters after that point are skipped and the partly filled visit is
     * still returned. The confirmation code comes from the first element of the participants
     * array.
     */
    public static VideoVisit fromJson(JSONObject json) {
        VideoVisit visit = new VideoVisit();
        VisitInfo visitInfo = new VisitInfo();

        try {
            visitInfo
                    .setAgencyId(json.getString("agency"))
                    .setAgencyName(json.getString("agency_name"))
                    .setInmate(json.getString("inmate"))
                    .setInmateId(json.getString("inmate_id"))
                    .setStartDate(json.getString("startDate_iso"))
                    .setEndDate(json.getString("endDate_iso"))
                    .setStartDateFormat(json.getString("startDate_format"))
                    .setStartTimeFormat(json.getString("startTime_format"))
                    .setEndTimeFormat(json.getString("endTime_format"))
                    .setVisitId(json.getInt("visit_id"))
                    .setVProxyAddress(json.getString("video_proxy_address"))
                    .setIsOffsite(json.getBoolean("is_offsite"))
                    .setFacilityTimeZone(json.getString("timezone"))
                    .setDummy(false);

            String confirmationCode = json.getJSONArray("participants")
                    .getJSONObject(0)
                    .getString("part_token");

            visitInfo.setConfirmationCode(confirmationCode);
            // Visits built from JSON always use https, while makeDummyVisit takes the protocol
            // from the agency.
            visitInfo.setVProxyProtocol("https");
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse JSON", e);
        }

        visit.setAlreadyVerified(false);
        visit.setVisitInfo(visitInfo);
        return visit;
    }

    /**
     * Builds a placeholder visit marked as dummy that knows only the agency's video host, protocol
     * and name. The csn, send addresses and durations stay at their defaults.
     */
    public static VideoVisit makeDummyVisit(Agency agency) {
        VideoVisit visit = new VideoVisit();
        visit.setVisitInfo(new VisitInfo());
        visit.getVisitInfo().setVProxyAddress(agency.getVideoHost());
        visit.getVisitInfo().setVProxyProtocol(agency.getProtocol());
        visit.getVisitInfo().setAgencyName(agency.getAgencyName());
        visit.getVisitInfo().setDummy(true);

        return visit;
    }

    public VideoVisit()
    { }

    /**
     * The old agents are finalized first and both flags cleared, so onNewPorts fires only after
     * both new agents finish, never because of an earlier pair.
     */
    public void startNice(String ip) {
        //Cleanup all nice references
        stopNice();
        haveAudioPort = false;
        haveVideoPort = false;
        audio = new Nice(new AudioStunListener(), ip);
        video = new Nice(new VideoStunListener(), ip);
    }

    /**
     * Calls nativeFinalize on whichever agents exist. The fields keep pointing at the finalized
     * agents until startNice replaces them.
     */
    public void stopNice()
    {
        if( audio != null ) {
            Log.i(TAG, "finalizing audio STUN");
            audio.nativeFinalize();
        }
        if( video != null ) {
            Log.i(TAG, "finalizing video STUN");
            video.nativeFinalize();
        }
    }

    public VisitInfo getVisitInfo() {
        return visitInfo;
    }

    public int getCsn() {
        return csn;
    }

    public String getAudioSend() {
        return audioSend;
    }

    public String getVideoSend() {
        return videoSend;
    }

    public String getAudioPort() {
        return splitHost(audioSend)[1];
    }

    /**
     * The host comes from audioSend only; the host part of videoSend is never read.
     */
    public String getHost() {
        return splitHost(audioSend)[0];
    }

    public String getVideoPort() {
        return splitHost(videoSend)[1];
    }

    public int getDuration() {
        return duration;
    }

     public Nice getAudio() {
        return audio;
    }

    public Nice getVideo() {
        return video;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean getVerifyVisitor() {
        return verifyVisitor;
    }

    public boolean getAlreadyVerified() {
        return alreadyVerified;
    }

    public VideoVisit setVisitInfo(VisitInfo info) {
        visitInfo = info;
        return this;
    }

    public VideoVisit setCsn(int csn) {
        this.csn = csn;
        return this;
    }

    public VideoVisit setAudioSend(String audioSend) {
        this.audioSend = audioSend;
        return this;
    }

    public VideoVisit setVideoSend(String videoSend) {
        this.videoSend = videoSend;
        return this;
    }

    public VideoVisit setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public VideoVisit setListener(VideoListener listener) {
        this.listener = listener;
        return this;
    }

    public VideoVisit setStartDelay(int startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    public VideoVisit setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        return this;
    }

    public VideoVisit setVerifyVisitor(boolean verifyVisitor) {
        this.verifyVisitor = verifyVisitor;
        return this;
    }

    public VideoVisit setAlreadyVerified(boolean alreadyVerified) {
        this.alreadyVerified = alreadyVerified;
        return this;
    }

    private String[] splitHost(String ip) {
        if( !ip.contains(":") ) {
            Log.d(TAG, "ip " + ip + " doesn't contain ':'");
        }
        return ip.split(":");
    }

    /**
     * Replaces any running timer. The task runs on the Timer's own thread, first after one second
     * and then every second, so onVisitStart is called from that thread.
     */
    public VideoVisit startIdleTimer() {
        //Cleanup any existing timers
        stopIdleTimer();
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run() {
                //count down the delay
                if( startDelay > 0 ) {
                    --startDelay;
                    Log.d(TAG, "Tick tock...delay is " + getStartDelay());
                    if( startDelay <= 0 ) {
                        //Set inProgress true
                        setInProgress(true);
                        if( listener != null ) {
                            listener.onVisitStart();
                        }
                    }
                } else if( duration > 0 ) {
                    //Countdown the visit duration
                    --duration;
                } else {
                    //stop the idle timer
                    stopIdleTimer();
                }
            }
        }, 1000, 1000);

        return this;
    }

    /**
     * Cancelling stops future ticks but leaves the field set. A cancelled Timer cannot be
     * scheduled again, which is why startIdleTimer makes a new one.
     */
    public void stopIdleTimer() {
        if( timer != null ) {
            timer.cancel();
        }
    }

    private class AudioStunListener implements StunListener
    {
        private static final String TAG = "AudioStun";

        @Override
        public void onAgentCreated() {
            Log.i(TAG, "agent created");
        }

        @Override
        public void onStunIpAddress(Nice nice, String ip) {
            Log.i(TAG, "stun IP is " + ip);
        }

        @Override
        public void onStunPort(Nice nice, int port) {
            Log.i(TAG, "stunned port is " + port);
        }

        @Override
        public void onStunPortFd(Nice nice, int fd) {
            Log.i(TAG, "stunned port fd is " + fd);
        }

        @Override
        public void onStunComplete(Nice nice) {
            Log.i(TAG, "STUN is complete " + nice.toString());
            // Both listeners share the two flags, so onNewPorts fires when the later of the audio
            // and video agents completes. The agents report on their own threads, so setting a
            // flag and checking both is one step.
            synchronized (VideoVisit.this) {
                haveAudioPort = true;
                if( haveAudioPort && haveVideoPort && listener != null ) {
                    listener.onNewPorts();
                }
            }
        }
    }

    private class VideoStunListener implements StunListener
    {
        private static final String TAG = "VideoStun";

        @Override
        public void onAgentCreated() {
            Log.i(TAG, "agent created");
        }

        @Override
        public void onStunIpAddress(Nice nice, String ip) {
            Log.i(TAG, "stun IP is " + ip);
        }

        @Override
        public void onStunPort(Nice nice, int port) {
            Log.i(TAG, "stunned port is " + port);
        }

        @Override
        public void onStunPortFd(Nice nice, int fd) {
            Log.i(TAG, "stunned port fd is " + fd);
        }

        @Override
        public void onStunComplete(Nice nice) {
            Log.i(TAG, "STUN is complete " + nice.toString());
            // Takes the same lock as the audio listener, so only the second of the two completions
            // sees both flags set.
            synchronized (VideoVisit.this) {
                haveVideoPort = true;
                if( haveAudioPort && haveVideoPort && listener != null ) {
                    listener.onNewPorts();
                }
            }
        }
    }

    /**
     * Optional, and every call site checks it for null. It is set through setListener and is not
     * carried through a parcel.
     */
    private VideoListener listener;
    public interface VideoListener {
        void onNewPorts();
        void onVisitStart();
    }

    @Override
    public String toString() {
        return "VideoVisit{" +
                "csn=" + csn +
                ",audioSend=" + audioSend +
                ",videoSend=" + videoSend +
                ",duration=" + duration +
                ",visitInfo=" + visitInfo +
                "}";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field needs
     * the same change in both, or the later fields read the wrong bytes.
     */
    protected VideoVisit(Parcel in) {
        csn = in.readInt();
        duration = in.readInt();
        audioSend = in.readString();
        videoSend = in.readString();
        startDelay = in.readInt();
        haveVideoPort = in.readByte() != 0;
        haveAudioPort = in.readByte() != 0;
        audio = (Nice) in.readValue(Nice.class.getClassLoader());
        video = (Nice) in.readValue(Nice.class.getClassLoader());
        visitInfo = (VisitInfo) in.readValue(VisitInfo.class.getClassLoader());
        inProgress = in.readByte() != 0;
        verifyVisitor = in.readByte() != 0;
        alreadyVerified = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(csn);
        dest.writeInt(duration);
        dest.writeString(audioSend);
        dest.writeString(videoSend);
        dest.writeInt(startDelay);
        dest.writeByte((byte) (haveVideoPort ? 1 : 0));
        dest.writeByte((byte) (haveAudioPort ? 1 : 0));
        dest.writeValue(audio);
        dest.writeValue(video);
        dest.writeValue(visitInfo);
        dest.writeByte((byte) (inProgress ? 1 : 0));
        dest.writeByte((byte) (verifyVisitor ? 1 : 0));
        dest.writeByte((byte) (alreadyVerified ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to rebuild visits from a Parcel through the protected constructor.
     */
    public static final Creator<VideoVisit> CREATOR = new Creator<VideoVisit>() {
        @Override
        public VideoVisit createFromParcel(Parcel in) {
            return new VideoVisit(in);
        }

        @Override
        public VideoVisit[] newArray(int size) {
            return new VideoVisit[size];
        }
    };
}
