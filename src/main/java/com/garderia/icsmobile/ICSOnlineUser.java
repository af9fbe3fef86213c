/*
 * Holds a user's account number, agencies, ppd account numbers, running balance and login
 * credentials, and can be passed between Android components as a Parcelable. fromJSON builds a
 * user holding only the account number; the other fields are filled later through the adders and
 * setters. writeToParcel and the Parcel constructor must write and read fields in the same order,
 * so a change to one needs the same change in the other.
 */
package com.garderia.icsmobile;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ICSOnlineUser implements Parcelable {

    private static final String TAG = "ICSOnlineUser";
    private String accountNumber;
    private List<Agency> agencies;
    private List<String> ppdAccounts;
    private double balance;
    private String username;
    private String password;

    /**
     * Lists start empty rather than null, so the add methods and getters work on a new user;
     * username, password and account number stay null until set.
     */
    public ICSOnlineUser() {
        agencies = new ArrayList<>();
        ppdAccounts = new ArrayList<>();
        balance = 0.0;
    }

    /**
     * Expects a shape such as {"user":{"user_acct_nbr":"123"}} and returns a user whose account
     * number is "123"; a missing "user" object or account field makes it return null instead of
     * throwing, so callers must check for null.
     */
    static public ICSOnlineUser fromJSON(JSONObject json) {
        ICSOnlineUser user = new ICSOnlineUser();

        try {
            JSONObject userObject = json.getJSONObject("user");
            String accountNumber = userObject.getString("user_acct_nbr");

            Log.d(TAG, "account number is " + accountNumber);
            user.setAccountNumber(accountNumber);

        } catch (JSONException e) {
            Log.d(TAG, "failed to get account number", e);
            return null;
        }
        return user;

    }
    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /**
     * Returns the live list, so changes made by the caller affect this user.
     */
    public List<Agency> getAgencies() {
        return agencies;
    }

    public void addAgency(Agency agency) {
        agencies.add(agency);
    }

    public void addPpdAccount(String ppdAccountNumber) {
        ppdAccounts.add(ppdAccountNumber);
    }

    public List<String> getPpdAccounts() {
        return ppdAccounts;
    }

    /**
     * Amounts accumulate from 0.0; adding 5.5 and then 2.0 gives 7.5.
     */
    public void addToBalance(double amount) {
        balance += amount;
    }

    public double getBalance() {
        return balance;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {

        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Replaces the whole list: it is cleared, then only agencies where both hasAccount() and
     * isVid() are true are copied in, so three inputs with one qualifying leave one.
     */
    public void addAgencies(List<Agency> agencies) {
        // remove all agencies first
        this.agencies.clear();

        for (Agency agency : agencies) {
            if (agency.hasAccount() && agency.isVid()) {
                this.addAgency(agency);
            }
        }
        Log.d(TAG, "user is registered at " + this.agencies.size() + " agencies");
    }

    @Override
    public String toString() {
        // Only the account number and agencies are printed; ppd accounts, balance and credentials
        // are left out.
        return "ICSOnlineUser{" +
                "accountNumber=" + accountNumber +
                ",agencies" + agencies +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the layout that the Parcel constructor below reads back.
        dest.writeString(this.accountNumber);
        dest.writeTypedList(this.agencies);
        dest.writeStringList(this.ppdAccounts);
        dest.writeDouble(this.balance);
        dest.writeString(this.username);
        dest.writeString(this.password);
    }

    protected ICSOnlineUser(Parcel in) {
        this.accountNumber = in.readString();
        // Agencies are rebuilt through Agency.CREATOR, so Agency must itself be Parcelable.
        this.agencies = in.createTypedArrayList(Agency.CREATOR);
        this.ppdAccounts = in.createStringArrayList();
        this.balance = in.readDouble();
        this.username = in.readString();
        this.password = in.readString();
    }

    public static final Parcelable.Creator<ICSOnlineUser> CREATOR = new Parcelable.Creator<ICSOnlineUser>() {
        @Override
        public ICSOnlineUser createFromParcel(Parcel source) {
            return new ICSOnlineUser(source);
        }

        @Override
        public ICSOnlineUser[] newArray(int size) {
            return new ICSOnlineUser[size];
        }
    };
}
