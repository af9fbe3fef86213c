/*
 * Collects the outcome of one network test run, namely upload and download amounts, latency and
 * two vproxy counters, and judges it against fixed thresholds. success needs all three checks to
 * pass, failureReason names the first that fails, and toQueryString packs the numbers and any
 * failure into query parameters. It is Parcelable so it can move between components.
 */
package com.garderia.icsmobile;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkResults implements Parcelable {

    private int kbUploaded;
    private int kbDownloaded;
    private long latencyMs;
    private int vproxySent;
    private int vproxyReceived;

    public NetworkResults() {
        super();
    }

    public boolean success() {
        return downloadPass() && uploadPass() && latencyPass();
    }

    public boolean downloadPass() {
        // Download passes at 192 or more, so exactly 192 passes.
        return kbDownloaded >= 192;
    }

    public boolean uploadPass() {
        // Upload needs strictly more than 192, so 192 fails here while the same number passes for
        // download.
        return kbUploaded > 192;
    }

    public boolean latencyPass() {
        // Both bounds are exclusive: 0, which NetworkTester returns when no reply arrives, fails,
        // as does any value at or above 500000.
        return latencyMs < 500000 && latencyMs > 0;
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: with download 100 and
     * latency 0 the answer is "download". Returns "" when all pass.
     */
    public String failureReason() {
        if (!downloadPass()) {
            return "download";
        }

        if (!uploadPass()) {
            return "upload";
        }

        if (!latencyPass()) {
            return "latency";
        }

        return "";
    }

    public int getKbUploaded() {
        return kbUploaded;
    }

    public void setKbUploaded(int kbUploaded) {
        this.kbUploaded = kbUploaded;
    }

    public int getKbDownloaded() {
        return kbDownloaded;
    }
    public void setKbDownloaded(int kbDownloaded) {
        this.kbDownloaded = kbDownloaded;
    }
    public long getLatencyMs() {
        return latencyMs;
    }

    public void setLatencyMs(long latencyMs) {
        this.latencyMs = latencyMs;
    }

    public int getVproxySent() {
        return vproxySent;
    }

    public void setVproxySent(int vproxySent) {
        this.vproxySent = vproxySent;
    }

    public int getVproxyReceived() {
        return vproxyReceived;
    }

    public void setVproxyReceived(int vproxyReceived) {
        this.vproxyReceived = vproxyReceived;
    }

    /**
     * The string starts with "&" so it can be appended to an existing query. Pairing is not by
     * field name: down_sent_kb carries vproxySent and up_received_kb carries vproxyReceived.
     * Values, including externalIp, are appended without URL encoding.
     */
    public String toQueryString(String externalIp) {
        StringBuilder sb = new StringBuilder();
        sb.append("&down_sent_kb=");
        sb.append(vproxySent);
        sb.append("&down_received_kb=");
        sb.append(kbDownloaded);
        sb.append("&up_sent_kb=");
        sb.append(kbUploaded);
        sb.append("&up_received_kb=");
        sb.append(vproxyReceived);
        sb.append("&latency_ms=");
        sb.append(latencyMs);
        sb.append("&ip=");
        sb.append(externalIp);

        // failure_reason is added only on failure; upload 150 with the rest passing appends
        // "&failure_reason=upload".
        if (!success()) {
            sb.append("&failure_reason=");
            sb.append(failureReason());
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return "NetworkResults{" +
                "kbUploaded=" + kbUploaded +
                ",KbDownloaded=" + kbDownloaded +
                ",latencyMs=" + latencyMs +
                ",vproxySent=" + vproxySent +
                ",vproxyReceived=" + vproxyReceived +
                ",downloadPass=" + downloadPass() +
                ",uploadPass=" + uploadPass() +
                ",latencyPass=" + latencyPass() +
                ",success=" + success() +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The written order (upload, download, sent, received, latency) differs from the
        // declaration order; the Parcel constructor must read in exactly this order.
        dest.writeInt(this.kbUploaded);
        dest.writeInt(this.kbDownloaded);
        dest.writeInt(this.vproxySent);
        dest.writeInt(this.vproxyReceived);
        dest.writeLong(this.latencyMs);
    }

    protected NetworkResults(Parcel in) {
        this.kbUploaded = in.readInt();
        this.kbDownloaded = in.readInt();
        this.vproxySent = in.readInt();
        this.vproxyReceived = in.readInt();
        this.latencyMs = in.readLong();
    }

    public static final Parcelable.Creator<NetworkResults> CREATOR = new Parcelable.Creator<NetworkResults>() {
        @Override
        public NetworkResults createFromParcel(Parcel source) {
            return new NetworkResults(source);
        }

        @Override
        public NetworkResults[] newArray(int size) {
            return new NetworkResults[size];
        }
    };
}
