/*
 * Bundles a user's agencies, video visits and online-user record so Android can pass them between
 * components as a Parcelable; writeToParcel and the Parcel constructor must handle the fields in
 * the same order.
 */
package com.garderia.icsmobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ICSInformation implements Parcelable {
    private static final String TAG = "ICSInformation";

    private ArrayList<Agency> agencies;

    private ArrayList<VideoVisit> visits;

    private ICSOnlineUser user;

    public ArrayList<Agency> getAgencies() {
        return agencies;
    }

    public void setAgencies(ArrayList<Agency> agencies) {
        this.agencies = agencies;
    }

    public ArrayList<VideoVisit> getVisits() {
        return visits;
    }

    public void setVisits(ArrayList<VideoVisit> visits) {
        this.visits = visits;
    }

    public ICSOnlineUser getUser() {
        return user;
    }

    public void setUser(ICSOnlineUser user) {
        this.user = user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Visits go first, then agencies, then the user; the Parcel constructor reads them back in
        // exactly this order, so changing one side alone would mix up the data.
        dest.writeTypedList(visits);
        dest.writeTypedList(agencies);
        dest.writeParcelable(user,flags);
    }

    public ICSInformation() {
    }

    protected ICSInformation(Parcel in) {
        this.visits = in.createTypedArrayList(VideoVisit.CREATOR);

        this.agencies = in.createTypedArrayList(Agency.CREATOR);

        // ICSOnlineUser's class loader lets the nested Parcelable's class be found while
        // unmarshalling.
        this.user = in.readParcelable(ICSOnlineUser.class.getClassLoader());
    }

    /**
     * Android calls this creator to rebuild instances from a parcel and to allocate arrays of
     * them.
     */
    public static final Parcelable.Creator<ICSInformation> CREATOR = new Parcelable.Creator<ICSInformation>() {
        @Override
        public ICSInformation createFromParcel(Parcel source) {
            return new ICSInformation(source);
        }

        @Override
        public ICSInformation[] newArray(int size) {
            return new ICSInformation[size];
        }
    };
}
