/*
 * Holds one facility from the agencies reply and carries it between screens as a Parcelable.
 * fromJson fills every field except hasAccount, which stays false until setHasAccount is called
 * once the account lookup for this agency has answered. Parcel writing and reading must keep the
 * same field order, or a restored agency gets its values shifted into the wrong fields.
 */
package com.garderia.icsmobile;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A facility from the ICS Online agencies reply. hasAccount is set from the user's getAccount
 * reply for this agency; the row text of the agency lists is the agency name.
 */
public class Agency implements Parcelable {

    private String agencyId;
    private String agencyName;
    private String videoHost;
    private String protocol;
    private boolean vid;
    private boolean hasAccount;

    private Agency() {
    }

    /**
     * Reads one element of the agencies array: agency_id, agency_name, video_host, protocol, vid.
     */
    public static Agency fromJson(JSONObject json) {
        Agency agency = new Agency();
        // optString without a default gives an empty string, not null, when agency_id or
        // agency_name is missing.
        agency.agencyId = json.optString("agency_id");
        agency.agencyName = json.optString("agency_name");
        // Unlike the id and name, a missing video_host stays null, so callers must check it before
        // use.
        agency.videoHost = json.optString("video_host", null);
        // A missing protocol falls back to "https", and a missing vid falls back to false.
        agency.protocol = json.optString("protocol", "https");
        agency.vid = json.optBoolean("vid", false);
        return agency;
    }

    public String getAgencyId() {
        return agencyId;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public String getVideoHost() {
        return videoHost;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isVid() {
        return vid;
    }

    /**
     * False for a freshly parsed agency; only setHasAccount changes it.
     */
    public boolean hasAccount() {
        return hasAccount;
    }

    public void setHasAccount(boolean hasAccount) {
        this.hasAccount = hasAccount;
    }

    @Override
    public String toString() {
        return agencyName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly: four strings, then vid, then
        // hasAccount.
        dest.writeString(agencyId);
        dest.writeString(agencyName);
        dest.writeString(videoHost);
        dest.writeString(protocol);
        // Parcel has no boolean writer at this level, so each flag is stored as one byte, 1 or 0,
        // and read back as "not zero".
        dest.writeByte((byte) (vid ? 1 : 0));
        dest.writeByte((byte) (hasAccount ? 1 : 0));
    }

    protected Agency(Parcel in) {
        agencyId = in.readString();
        agencyName = in.readString();
        videoHost = in.readString();
        protocol = in.readString();
        vid = in.readByte() != 0;
        hasAccount = in.readByte() != 0;
    }

    public static final Creator<Agency> CREATOR = new Creator<Agency>() {
        @Override
        public Agency createFromParcel(Parcel in) {
            return new Agency(in);
        }

        @Override
        public Agency[] newArray(int size) {
            return new Agency[size];
        }
    };
}
