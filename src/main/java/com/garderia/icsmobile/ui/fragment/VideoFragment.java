/*
 * Hosts a native GStreamer pipeline that plays incoming audio and video on one SurfaceView and
 * shows the local camera on a second one. A newInstance variant fills the arguments with receive
 * ports, file descriptors and the host to send to; onCreate copies them into fields that native
 * code reads back through the private getters. onStart runs nativeInit on its own thread, the
 * native side calls onGStreamerInitialized once ready, which starts playback, and surface
 * callbacks hand each Surface to native code as it changes or goes away. Native stream and camera
 * events reach the hosting activity through the public forwarding methods.
 */
package com.garderia.icsmobile.ui.fragment;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VProxy;
import com.garderia.icsmobile.VideoVisit;
import com.garderia.icsmobile.utils.CameraUtils;

import org.freedesktop.gstreamer.GStreamer;

public class VideoFragment extends Fragment {
    /**
     * Argument keys; each newInstance variant writes these and onCreate reads them back.
     */
    public static final String HOST_AUDIO_PORT = "SEND_AUDIO_PORT";
    public static final String HOST_IP = "VPROXY_IP";
    public static final String HOST_VIDEO_PORT = "SEND_VIDEO_PORT";
    public static final String RECEIVE_AUDIO_FD = "RECEIVE_AUDIO_FD";
    public static final String RECEIVE_AUDIO_PORT = "RECEIVE_AUDIO_PORT";
    public static final String RECEIVE_VIDEO_FD = "RECEIVE_VIDEO_FD";
    public static final String RECEIVE_VIDEO_PORT = "RECEIVE_VIDEO_PORT";
    public static final String STUNNED_IP = "STUNNED_IP";
    public static final String TEST = "TEST_CAM";

    private static final String TAG = "VideoFragment";
    private Thread pipeline;
    private int stunnedAudioPort;
    private int stunnedVideoPort;
    private int videoFd;
    private int audioFd;
    private String hostAudioPort;
    private String hostVideoPort;
    private String vproxyIp;
    /**
     * Read by native code through getTestCam.
     */
    private boolean testCam = false;
    /**
     * Camera id reported by native code through setCurrentCam; it is null before the first report.
     */
    private String currentCam;

    /**
     * Stream dimensions, used only to give the video area a 4:3 height in setVideoSize.
     */
    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 480;

    /**
     * Written by native code through setIsPlaying and cleared by killPipeline; here it is only
     * logged.
     */
    private boolean isPlaying;
    private CameraUtils cameraUtils;

    private Listener listener;

    @BindView(R.id.main_video_view) SurfaceView sv;
    @BindView(R.id.echo_video_view) SurfaceView cam;
    @BindView(R.id.main_video_layout) View rootView;

    /**
     * Implemented in the echo native library loaded by the static block; nativeInit runs on the
     * thread started in onStart, and killPipeline waits for it to return.
     */
    private native void nativeInit();

    private native void nativePause();

    private native void nativeKill();

    private native void nativePlay();

    private native void nativeFinalize();

    private native static boolean nativeClassInit();

    private native void nativeSurfaceInit(Object surface);

    private native void nativeSurfaceFinalize();

    private native void nativeCameraInit(Object surface);

    private native void nativeCameraFinalize();

    private native void nativeToggleCam();

    private native void nativeResetReceivingPipeline();

    private native void nativeResetSendingPipeline();

    private native void nativeMakeOverlay(String overlay);

    /**
     * Implemented by the host activity and picked up in onAttach; every forwarded call is skipped
     * while no listener is set.
     */
    public interface Listener {
        void onGStreamerInitialized();
        void onCameraSwitched();
        void onStreamInactive();
        void onStreamDetected();
        void onCameraDead();
    }

    public static VideoFragment newInstance(VideoVisit visit, boolean testCam) {
        VideoFragment fragment = new VideoFragment();
        Bundle bundle = new Bundle();
        // Test-camera mode stores no network values, so onCreate gets the getInt default of 0 and
        // the getString default of null for all of them.
        if (!testCam) {
            bundle.putString(STUNNED_IP, visit.getAudio().getStunnedIp());
            bundle.putInt(RECEIVE_AUDIO_PORT, visit.getAudio().getStunnedPort());
            bundle.putInt(RECEIVE_VIDEO_PORT, visit.getVideo().getStunnedPort());
            bundle.putInt(RECEIVE_VIDEO_FD, visit.getVideo().getPortFd());
            bundle.putInt(RECEIVE_AUDIO_FD, visit.getAudio().getPortFd());

            bundle.putString(HOST_AUDIO_PORT, visit.getAudioPort());
            bundle.putString(HOST_VIDEO_PORT, visit.getVideoPort());
            bundle.putString(HOST_IP, visit.getHost());
        }

        if (testCam) {
            Log.w(TAG, "putting testCam as true");
            bundle.putBoolean(TEST, testCam);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Echo variant: the receive side comes from the visit as above, but audio and video are sent
     * to the proxy's echo ports at its URL instead of the visit host.
     */
    public static VideoFragment newInstance(VideoVisit visit, VProxy proxy) {
        VideoFragment fragment = new VideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString(STUNNED_IP, visit.getAudio().getStunnedIp());
        bundle.putInt(RECEIVE_AUDIO_PORT, visit.getAudio().getStunnedPort());
        bundle.putInt(RECEIVE_VIDEO_PORT, visit.getVideo().getStunnedPort());
        bundle.putInt(RECEIVE_VIDEO_FD, visit.getVideo().getPortFd());
        bundle.putInt(RECEIVE_AUDIO_FD, visit.getAudio().getPortFd());

        bundle.putString(HOST_AUDIO_PORT, proxy.getEchoAudioPort());
        bundle.putString(HOST_VIDEO_PORT, proxy.getEchoVideoPort());
        bundle.putString(HOST_IP, proxy.getUrl());
        fragment.setArguments(bundle);
        return fragment;
    }

    public VideoFragment() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if(bundle != null) {
            stunnedAudioPort = bundle.getInt(RECEIVE_AUDIO_PORT);
            stunnedVideoPort = bundle.getInt(RECEIVE_VIDEO_PORT);
            hostAudioPort = bundle.getString(HOST_AUDIO_PORT);
            hostVideoPort = bundle.getString(HOST_VIDEO_PORT);
            videoFd = bundle.getInt(RECEIVE_VIDEO_FD);
            audioFd = bundle.getInt(RECEIVE_AUDIO_FD);
            vproxyIp = bundle.getString(HOST_IP);
            // getBoolean defaults to false when the TEST key was never stored.
            testCam = bundle.getBoolean(TEST);
        }

        // cameraUtils answers the camera id and size queries made through the private helpers at
        // the end of the class.
        cameraUtils = new CameraUtils(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video, container, false);
        // Binding must come first: the surface callbacks and setVideoSize below use the bound
        // views.
        ButterKnife.bind(this, root);

        SurfaceHolder sh = sv.getHolder();
        sh.addCallback(new VideoSurface());
        // Puts the camera preview above the main video surface so both stay visible where they
        // overlap.
        cam.setZOrderMediaOverlay(true);
        SurfaceHolder camHolder = cam.getHolder();
        camHolder.addCallback(new CameraSurface());
        setVideoSize();

        try {
            // A failed GStreamer.init only shows its message in a Toast; the view is still
            // returned and onStart still starts the pipeline thread.
            GStreamer.init(getContext());
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "starting new thread");
        // A new thread is made on every onStart; nativeInit runs on it and calls back
        // onGStreamerInitialized when the pipeline can take commands.
        pipeline = new Thread(new Runnable() {
            @Override
            public void run() {
                nativeInit();
            }
        });
        pipeline.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the context does not implement Listener, the cast fails, the error is logged and
            // listener keeps its old value, which is null on first attach.
            listener = (Listener) context;
        } catch (ClassCastException e) {
            Log.e(TAG, context.toString()
                    + " doesn't implement the proper interface!", e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        nativeFinalize();
    }

    /**
     * Order matters: playback is paused and isPlaying cleared, then the caller waits for the
     * pipeline thread to finish nativeInit, and only then is nativeKill called. An interrupted
     * wait is logged and nativeKill runs anyway.
     */
    public void killPipeline() {
        isPlaying = false;
        nativePause();

        try {
            Log.i(TAG, "joining pipeline thread...");
            pipeline.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "failed to join pipeline thread", e);
        }
        nativeKill();
    }

    private void setVideoSize() {
        Log.i(TAG, "resizing VideoViews to fit screen and video dimensions");
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        ViewGroup.LayoutParams rootViewLayoutParams = rootView.getLayoutParams();
        d.getSize(size);
        final int screenWidth = size.x;
        Log.i(TAG, "screen width is " + screenWidth + ", height is " + size.y);
        // Width stays the screen width and the height follows the 640x480 ratio, so a
        // 1080-pixel-wide screen gives 1080 * 480 / 640 = 810. The screen height is only logged.
        final int screenHeight = (screenWidth * VIDEO_HEIGHT) / VIDEO_WIDTH;
        rootViewLayoutParams.height = screenHeight;
        rootView.setLayoutParams(rootViewLayoutParams);
    }

    /**
     * Throws NullPointerException until native code has reported a camera, since currentCam is
     * dereferenced; isBackCam has the same precondition.
     */
    public boolean isFrontCam() {
        return currentCam.equals(cameraUtils.getFrontCamId());
    }

    public boolean isBackCam() {
        return currentCam.equals(cameraUtils.getBackCamId());
    }

    /**
     * Gives the main video Surface to native code on every size or format change and withdraws it
     * when destroyed; creation only logs, since surfaceChanged always follows surfaceCreated.
     */
    private class VideoSurface implements SurfaceHolder.Callback {
        private static final String TAG = "VideoSurface";

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            Log.d(TAG, "VideoSurface changed to format " + format + " width "
                    + width + " height " + height);
            nativeSurfaceInit(holder.getSurface());
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "VideoSurface created: " + holder.getSurface());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "VideoSurface destroyed");
            nativeSurfaceFinalize();
        }
    }

    /**
     * Same pattern for the camera preview: its Surface goes to nativeCameraInit on each change and
     * is released through nativeCameraFinalize.
     */
    private class CameraSurface implements SurfaceHolder.Callback {
        private static final String TAG = "CameraSurface";

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            Log.d(TAG, "CameraSurface changed to format " + format + " width "
                    + width + " height " + height);
            nativeCameraInit(holder.getSurface());
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "CameraSurface created: " + holder.getSurface());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "CameraSurface destroyed");
            nativeCameraFinalize();
        }
    }

    /**
     * These setters replace the values taken from the arguments; later reads through the private
     * getters see the new values.
     */
    public void setStunnedAudioPort(int port) {
        this.stunnedAudioPort = port;
    }

    public void setStunnedVideoPort(int port) {
        this.stunnedVideoPort = port;
    }

    public void setAudioFd(int fd) {
        this.audioFd = fd;
    }

    public void setVideoFd(int fd) {
        this.videoFd = fd;
    }

    /**
     * Only the receiving half of the pipeline is reset.
     */
    public void reset() {
        Log.i(TAG, "Got request to reset pipeline");
        nativeResetReceivingPipeline();
    }

    /**
     * The toggle happens inside the native pipeline; the Java side learns the new camera only when
     * native code calls setCurrentCam.
     */
    public void toggleCam() {
        nativeToggleCam();
    }

    public void makeOverlay(String text) {
        nativeMakeOverlay(text);
    }

    // Called from native code once the pipeline is ready to accept commands.
    private void onGStreamerInitialized() {
        Log.i(TAG, "Gst initialized. Restoring state, playing:" + isPlaying);
        if (listener != null) {
            listener.onGStreamerInitialized();
        }
        // Playback starts only after the listener has been told, so the listener runs before
        // nativePlay.
        nativePlay();
    }

    public void setHostAudioPort(String port) {
        this.hostAudioPort = port;
    }

    public void setHostVideoPort(String port) {
        this.hostVideoPort = port;
    }

    // The private accessors below are used by the native pipeline.
    private void setIsPlaying(boolean playing) {
        isPlaying = playing;
    }

    private int getStunnedAudioPort() {
        return stunnedAudioPort;
    }

    private int getStunnedVideoPort() {
        return stunnedVideoPort;
    }

    private int getAudioFd() {
        return audioFd;
    }

    private int getVideoFd() {
        return videoFd;
    }

    private String getHostIp() {
        return vproxyIp;
    }

    public String getHostAudioPort() {
        return hostAudioPort;
    }

    public String getHostVideoPort() {
        return hostVideoPort;
    }

    private boolean getTestCam() {
        return testCam;
    }

    private void setCurrentCam(String camId) {
        currentCam = camId;
    }
    /**
     * Event forwarders: each does nothing, not even log, when no listener is attached.
     */
    public void streamDetected() {
        if (listener != null) {
            Log.d(TAG, "stream detected");
            listener.onStreamDetected();
        }
    }

    public void streamInactive() {
        if (listener != null) {
            Log.d(TAG, "stream inactive");
            listener.onStreamInactive();
        }
    }

    public void cameraDead() {
        if (listener != null) {
            Log.e(TAG, "Camera is dead!");
            listener.onCameraDead();
        }
    }
    public void onCameraSwitched() {
        if (listener != null) {
            Log.i(TAG, "camera switched");
            listener.onCameraSwitched();
        }
    }

    /**
     * Camera queries forwarded to cameraUtils, keyed by the camera id the caller passes.
     */
    private String getFrontCamId() {
        return cameraUtils.getFrontCamId();
    }

    private String getBackCamId() {
        return cameraUtils.getBackCamId();
    }

    private int getRequestedWidth(String camId) {
        return cameraUtils.getRequestedWidth(camId);
    }

    private int getRequestedHeight(String camId) {
        return cameraUtils.getRequestedHeight(camId);
    }

    private boolean isVerticalCrop(String camId) {
        return cameraUtils.isVerticalCrop(camId);
    }

    private int getCropAmount(String camId) {
        return cameraUtils.getCropAmount(camId);
    }

    static {
        // Runs once when the class loads: the GStreamer library, then the echo library with the
        // native methods, then nativeClassInit, so the native methods are bound before any
        // instance exists.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("echo");
        nativeClassInit();
    }
}
