/*
 * Writes each Parcelable model to a Parcel and reads it back through its CREATOR, checking that
 * the copy matches the original. The visit and agency models sit inside ICSInformation, so one
 * round trip there exercises the user, agency and visit writers together. Equality is judged
 * mostly by comparing toString output. Values the test cares about individually are also read back
 * through getters.
 */
package com.garderia.icsmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Writes the value, rewinds, reads a copy with the given creator and recycles the Parcel
     * before returning the copy.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // The rewind is required: without it the creator would start reading at the end of what
        // was just written.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void modelsComeBackEqualFromAParcel() throws Exception {
        VisitInfo info = new VisitInfo().setAgencyId("1").setAgencyName("North County Jail").setInmate("John Doe")
                .setInmateId("A-1").setStartDate("2026-12-18T10:00:00-0500").setEndDate("2026-12-18T10:15:00-0500")
                .setVisitId(101).setConfirmationCode("CODE1").setVProxyAddress("127.0.0.1").setFacilityTimeZone("America/New_York")
                .setIsOffsite(true).setVProxyProtocol("https");
        VideoVisit visit = new VideoVisit().setVisitInfo(info).setCsn(5101).setAudioSend("127.0.0.1:4000")
                .setVideoSend("127.0.0.1:4002").setDuration(900).setStartDelay(5).setVerifyVisitor(true);
        VideoVisit visitCopy = roundTrip(visit, VideoVisit.CREATOR);
        assertEquals(visit.toString(), visitCopy.toString());
        // Start delay, verify flag and the nested offsite flag are checked through getters as well
        // as through toString.
        assertEquals(5, visitCopy.getStartDelay());
        assertEquals(true, visitCopy.getVerifyVisitor());
        assertEquals(true, visitCopy.getVisitInfo().isOffsite());

        Agency agency = Agency.fromJson(new JSONObject("{\"agency_id\":\"1\",\"agency_name\":\"North County Jail\","
                + "\"video_host\":\"127.0.0.1\",\"protocol\":\"https\",\"vid\":true}"));
        // hasAccount is set after fromJson and is absent from the JSON, so the later check shows
        // that the parcel carries this flag.
        agency.setHasAccount(true);
        ICSOnlineUser user = new ICSOnlineUser();
        user.setAccountNumber("100200");
        user.setUsername("visitor");
        user.setPassword("secret");
        user.addAgencies(Arrays.asList(agency));
        ICSInformation all = new ICSInformation();
        all.setUser(user);
        all.setAgencies(new ArrayList<>(Arrays.asList(agency)));
        all.setVisits(new ArrayList<>(Arrays.asList(visit)));
        ICSInformation allCopy = roundTrip(all, ICSInformation.CREATOR);
        assertEquals(user.toString(), allCopy.getUser().toString());
        // The password has to survive the round trip, read back through the copy's getter.
        assertEquals("secret", allCopy.getUser().getPassword());
        Agency agencyCopy = allCopy.getAgencies().get(0);
        // Joins the copy's toString, video host, protocol, vid and hasAccount with spaces. The two
        // trailing true values are vid from the JSON and the hasAccount set above.
        assertEquals("North County Jail 127.0.0.1 https true true", agencyCopy + " " + agencyCopy.getVideoHost() + " "
                + agencyCopy.getProtocol() + " " + agencyCopy.isVid() + " " + agencyCopy.hasAccount());
        assertEquals(visit.toString(), allCopy.getVisits().get(0).toString());

        // VProxy's constructor takes an Activity, so a Robolectric activity is built and set up
        // first.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VProxy proxy = new VProxy(activity, "127.0.0.1", "10.0.0.1");
        proxy.setProtocol("https");
        VProxy proxyCopy = roundTrip(proxy, VProxy.CREATOR);
        // URL, port and protocol are concatenated into one string, so a single assertion covers
        // all three.
        assertEquals(proxy.getUrl() + proxy.getPort() + proxy.getProtocol(), proxyCopy.getUrl() + proxyCopy.getPort() + proxyCopy.getProtocol());

        NetworkResults results = new NetworkResults();
        results.setKbDownloaded(200);
        results.setKbUploaded(300);
        results.setLatencyMs(40);
        results.setVproxySent(210);
        results.setVproxyReceived(300);
        assertEquals(results.toString(), roundTrip(results, NetworkResults.CREATOR).toString());
    }
}
