/*
 * Java side of native code configured with a STUN server: first use of the class loads three
 * native libraries, and construction passes the server to niceInit. The setters store each result
 * (agent, stream, stunned IP, port and port descriptor) and forward it to a StunListener. isDone
 * judges readiness from the stored IP, port and descriptor, not from the done flag. The object is
 * Parcelable, but only its plain fields are written; the listener is not.
 */
package com.garderia.icsmobile;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Nice implements Parcelable {

    static {
        // Load the gstreamer JNI library
        System.loadLibrary("gstreamer_android");
        // Load the native nice library
        System.loadLibrary("nice_jni");
        // Load our native functions
        System.loadLibrary("nice_wrapper");
    }

    private StunListener stunListener;

    private static final String TAG = "Nice";
    /**
     * In the Java code shown it is only read by getPointer and the Parcel methods, and only
     * assigned in the Parcel constructor.
     */
    private long nice_custom_data;
    private String stunServer;
    private int stunnedPort;
    private String stunnedIp;
    private int stream;
    private boolean haveAgent;
    private int portFd;
    private boolean done;


    /**
     * The listener must be non-null because every notifying setter calls it; niceInit runs only
     * after both fields are set.
     */
    public Nice(StunListener listener, String stunServer) {
        this.stunListener = listener;
        this.stunServer = stunServer;
        niceInit(this.stunServer);
    }

    public void createRtpStream() {
        _createRtpStream();
    }

    private native void niceFinalize();
    public void nativeFinalize() {
        Log.i(TAG, "cleaning up native code");
        niceFinalize();
    }

    private native void niceInit(String stunServer);

    private native void _createRtpStream();

    public int getStunnedPort() {
        return stunnedPort;
    }

    public String getStunnedIp() {
        return stunnedIp;
    }

    public int getStream() {
        return stream;
    }

    public int getPortFd() {
        return portFd;
    }

    /**
     * A port and IP set but portFd still 0 give false, since the descriptor must be above 0.
     */
    public boolean isDone() {
        return stunnedPort > 0 && stunnedIp != null && portFd > 0;
    }

    /**
     * createRtpStream runs whether haveAgent is true or false; only onAgentCreated depends on the
     * flag.
     */
    public void setHaveAgent(boolean haveAgent) {
        this.haveAgent = haveAgent;

        if (haveAgent) {
            stunListener.onAgentCreated();
        }
        this.createRtpStream();
    }

    public void setStream(int stream) {
        this.stream = stream;
    }

    public void setStunnedPort(int port) {
        stunnedPort = port;
        stunListener.onStunPort(this, port);
    }

    public void setStunnedIp(String ip) {
        stunnedIp = ip;
        stunListener.onStunIpAddress(this, ip);
    }

    public void setStunnedPortFd(int portFd) {
        this.portFd = portFd;

        stunListener.onStunPortFd(this, portFd);
    }

    /**
     * onStunComplete fires on every call, including setDone(false).
     */
    public void setDone(boolean done) {
        this.done = done;
        stunListener.onStunComplete(this);
    }

    public long getPointer() {
        return nice_custom_data;
    }

    @Override
    public String toString() {
        return "Nice{" +
                "stunServer=" + stunServer +
                ",stream=" + stream +
                ",haveAgent=" + haveAgent +
                ",stunnedIp=" + stunnedIp +
                ",stunnedPort=" + stunnedPort +
                ",portFd=" + portFd +
                ",done=" + done +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor; booleans travel as one byte, 1 or 0.
        dest.writeLong(this.nice_custom_data);
        dest.writeString(this.stunServer);
        dest.writeInt(this.stunnedPort);
        dest.writeString(this.stunnedIp);
        dest.writeInt(this.stream);
        dest.writeByte(this.haveAgent ? (byte) 1 : (byte) 0);
        dest.writeInt(this.portFd);
        dest.writeByte(this.done ? (byte) 1 : (byte) 0);
    }

    /**
     * stunListener is not restored, so it is null on this instance and niceInit is not called.
     */
    protected Nice(Parcel in) {
        this.nice_custom_data = in.readLong();
        this.stunServer = in.readString();
        this.stunnedPort = in.readInt();
        this.stunnedIp = in.readString();
        this.stream = in.readInt();
        this.haveAgent = in.readByte() != 0;
        this.portFd = in.readInt();
        this.done = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Nice> CREATOR = new Parcelable.Creator<Nice>() {
        @Override
        public Nice createFromParcel(Parcel source) {
            return new Nice(source);
        }

        @Override
        public Nice[] newArray(int size) {
            return new Nice[size];
        }
    };
}
