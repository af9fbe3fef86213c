/*
 * Holds the details of one scheduled visit (inmate, agency, start and end times, confirmation
 * code, vproxy address and protocol, display strings and two flags) and carries them between
 * Android components as a Parcelable. An instance starts empty and is filled by chained setters,
 * two of which parse timestamp strings into Date values. writeToParcel and the Parcel constructor
 * must stay in lockstep: they write and read the same fields in the same order, with a null date
 * encoded as -1. CREATOR is the entry point Android uses to rebuild instances from a Parcel.
 */
package com.garderia.icsmobile;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VisitInfo implements Parcelable {
  private static final String TAG           = "VisitInfo";
  /**
   * Pattern used by setStartDate and setEndDate: the date, a literal T, 24-hour time with seconds,
   * then a numeric zone offset such as -0500.
   */
  private static final String ISO_FORMAT    = "yyyy-MM-dd'T'HH:mm:ssZ";

  private boolean     isOffsite;
  private String      inmate;
  private String      inmateId;
  private String      agencyId;
  private String      agencyName;

  /**
   * Display strings supplied by the caller; no code here derives them from start or end, so they
   * are not kept in step with the Date fields.
   */
  private String      startDateFormat;
  private String      startTimeFormat;
  private String      endTimeFormat;

  private String      vproxyProtocol;
  private int         visitId;

  private String      confirmationCode;
  private String      vproxyAddress;

  private Date        start;
  private Date        end;

  /**
   * When true, EchoActivity treats the visit as a test with no real visit behind it and returns
   * home instead of going on to the rules screen.
   */
  private boolean     dummy;

  /**
   * Stored exactly as given; the date setters take their zone from the offset inside the parsed
   * string, not from this field.
   */
  private String facilityTimeZone;

  /**
   * Empty constructor for building an instance through the chained setters; every field starts at
   * its Java default (null, 0 or false).
   */
  public VisitInfo() {}

  public String getInmateName() {
    return inmate;
  }

  public String getInmateId() {
    return inmateId;
  }

  public String getAgencyId() {
    return agencyId;
  }

  public String getAgencyName() {
    return agencyName;
  }

  public Date getStartDate() {
    return start;
  }

  public Date getEndDate() {
    return end;
  }

  public String getConfirmationCode() {
    return confirmationCode;
  }

  public int getVisitId() {
    return visitId;
  }

  public String getVProxyAddress() {
    return vproxyAddress;
  }

  public String getStartDateFormat() {
    return startDateFormat;
  }

  public String getStartTimeFormatted() {
    return startTimeFormat;
  }

  public String getEndTimeFormatted() {
    return endTimeFormat;
  }

  public boolean isOffsite() {
    return isOffsite;
  }

  public boolean isDummy() {
    return dummy;
  }

  public String getFacilityTimeZone() {
    return facilityTimeZone;
  }

  public String getVproxyProtocol() {
    return vproxyProtocol;
  }

  // ------------------------------------------------------------------------------------------------------------------
  // All of the setters return this so they can be chained.
  // ------------------------------------------------------------------------------------------------------------------

  public VisitInfo setInmate(String inmate) {
    this.inmate = inmate;
    return this;
  }

  public VisitInfo setInmateId(String inmateId) {
    this.inmateId = inmateId;
    return this;
  }

  public VisitInfo setAgencyId(String agencyId) {
    this.agencyId = agencyId;
    return this;
  }

  public VisitInfo setAgencyName(String agencyName) {
    this.agencyName = agencyName;
    return this;
  }

  /**
   * Parses startDate with ISO_FORMAT, making a new SimpleDateFormat on each call because that
   * class keeps parse state between calls. On a ParseException the error is logged and start keeps
   * its earlier value (null if never set), so a setter chain still continues.
   */
  public VisitInfo setStartDate(String startDate) {
    DateFormat format = new SimpleDateFormat(ISO_FORMAT);
    try {
      this.start = format.parse(startDate);
    } catch (ParseException e) {
      Log.e(TAG, "Unable to parse start date", e);
    }
    return this;
  }

  /**
   * Same parsing as setStartDate, for end; an unparsable string leaves end unchanged.
   */
  public VisitInfo setEndDate(String endDate) {
    DateFormat format = new SimpleDateFormat(ISO_FORMAT);
    try {
      this.end = format.parse(endDate);
    } catch (ParseException e) {
      Log.e(TAG, "Unable to parse end date", e);
    }
    return this;
  }

  public VisitInfo setConfirmationCode(String confirmationCode) {
    this.confirmationCode = confirmationCode;
    return this;
  }

  public VisitInfo setVisitId(int visitId) {
    this.visitId = visitId;
    return this;
  }

  public VisitInfo setVProxyAddress(String vproxyAddress) {
    this.vproxyAddress = vproxyAddress;
    return this;
  }

  public VisitInfo setStartDateFormat(String startDateFormat) {
    this.startDateFormat = startDateFormat;
    return this;
  }

  public VisitInfo setStartTimeFormat(String startTimeFormat) {
    this.startTimeFormat = startTimeFormat;
    return this;
  }

  public VisitInfo setEndTimeFormat(String endTimeFormat) {
    this.endTimeFormat = endTimeFormat;
    return this;
  }

  public VisitInfo setFacilityTimeZone(String facilityTimeZone) {
    this.facilityTimeZone = facilityTimeZone;
    return this;
  }

  public VisitInfo setVProxyProtocol(String vproxyProtocol) {
    this.vproxyProtocol = vproxyProtocol;
    return this;
  }

  public VisitInfo setIsOffsite(boolean isOffsite) {
    this.isOffsite = isOffsite;
    return this;
  }

  public VisitInfo setDummy(boolean dummy) {
    this.dummy = dummy;
    return this;
  }

  @Override
  public String toString() {
    // Debug text only; agencyName, the display strings, vproxyProtocol and the two flags are left
    // out.
    return "VisitInfo{" +
            "inmate=" + inmate +
            ",inmateId=" + inmateId +
            ",agencyId=" + agencyId +
            ",start=" + start +
            ",end=" + end +
            ",visitId=" + visitId +
            ",confirmationCode=" + confirmationCode +
            ",vproxyAddress=" + vproxyAddress +
            ",timeZone=" + facilityTimeZone +
            "}";
  }

  // ------------------------------------------------------------------------------------------------------------------
  // Parcelable stuff
  // ------------------------------------------------------------------------------------------------------------------

  protected VisitInfo(Parcel in) {
    // Reads the fields in exactly the order writeToParcel writes them; a change to one side must
    // be mirrored on the other, or every later field is read from the wrong position.
    inmate = in.readString();
    inmateId = in.readString();
    agencyId = in.readString();
    agencyName = in.readString();

    // A stored -1 stands for a null Date, matching the encoding in writeToParcel.
    long s = in.readLong();
    start = s != -1 ? new Date(s) : null;

    long e = in.readLong();
    end = e != -1 ? new Date(e) : null;

    startDateFormat = in.readString();
    startTimeFormat = in.readString();
    endTimeFormat = in.readString();
    visitId = in.readInt();
    confirmationCode = in.readString();
    vproxyAddress = in.readString();
    facilityTimeZone = in.readString();
    // Booleans travel as single bytes and any nonzero byte reads as true; dummy comes before
    // isOffsite on both sides.
    dummy = in.readByte() != 0;
    isOffsite = in.readByte() != 0;
    vproxyProtocol = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(inmate);
    dest.writeString(inmateId);
    dest.writeString(agencyId);
    dest.writeString(agencyName);

    // Dates go out as milliseconds since the epoch, or -1 when null, because a Parcel long cannot
    // hold null.
    dest.writeLong(start != null ? start.getTime() : -1);
    dest.writeLong(end != null ? end.getTime() : -1);

    dest.writeString(startDateFormat);
    dest.writeString(startTimeFormat);
    dest.writeString(endTimeFormat);
    dest.writeInt(visitId);
    dest.writeString(confirmationCode);
    dest.writeString(vproxyAddress);
    dest.writeString(facilityTimeZone);
    dest.writeByte((byte) (dummy ? 1 : 0));
    dest.writeByte((byte) (isOffsite ? 1 : 0));
    dest.writeString(vproxyProtocol);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no special content flags are reported.
    return 0;
  }

  /**
   * Static field Android looks up to rebuild VisitInfo objects from a Parcel and to create typed
   * arrays of them.
   */
  public static final Creator<VisitInfo> CREATOR = new Creator<VisitInfo>() {
    @Override
    public VisitInfo createFromParcel(Parcel in) {
      return new VisitInfo(in);
    }

    @Override
    public VisitInfo[] newArray(int size) {
      return new VisitInfo[size];
    }
  };

}
