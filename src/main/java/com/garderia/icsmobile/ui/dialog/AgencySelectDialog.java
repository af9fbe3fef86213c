/*
 * Builds an alert dialog that lists the user's agencies that have a non-empty video host, sorted
 * case-insensitively by the text each agency shows. Tapping an entry closes the dialog and opens a
 * network test dialog for a dummy visit made from that agency. The constructor does all of the
 * setup, and show() only displays the finished dialog.
 */
package com.garderia.icsmobile.ui.dialog;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garderia.icsmobile.Agency;
import com.garderia.icsmobile.ICSInformation;
import com.garderia.icsmobile.ICSOnlineUser;
import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VideoVisit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AgencySelectDialog {

	private static final String TAG = "AgencySelect";

	/**
	 * Set in the constructor and dismissed by the item click listener, which runs only after the
	 * dialog is shown.
	 */
	private AlertDialog dialog;

	public AgencySelectDialog(final AppCompatActivity activity, final ICSInformation info) {

		ICSOnlineUser user = info.getUser();

		// inflate the dialog layout
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_agency_select, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.title_agency_select);
		builder.setMessage(R.string.select_agency);
		builder.setView(layout);

		dialog = builder.create();

		ListView agencyList = layout.findViewById(R.id.agency_list);

		// remove agencies that don't have valid hosts
		List<Agency> displayAgencies = new ArrayList<>();
		for (Agency agency : user.getAgencies()) {
			// An agency with a null or empty video host is logged and left out, so it can never be
			// picked.
			if (agency.getVideoHost() == null || agency.getVideoHost().isEmpty()) {
				Log.w(TAG, "agency " + agency.getAgencyId() + " doesn't have a valid video host, ignoring");
			}
			else {
				displayAgencies.add(agency);
			}
		}

		// Sorts by toString(), the same text ArrayAdapter puts in each row, so the order matches
		// what is on screen. Collections.sort is stable, so agencies with equal text keep their
		// original order.
		Collections.sort(displayAgencies, new Comparator<Agency>() {
			@Override
			public int compare(Agency a1, Agency a2) {
				// sort by display text, ignoring case
				return a1.toString().compareToIgnoreCase(a2.toString());
			}
		});

		ArrayAdapter<Agency> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, displayAgencies);
		agencyList.setAdapter(arrayAdapter);
		agencyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list dialog is closed before the network test dialog opens, so the two never
				// show together.
				dialog.dismiss();
				// getItemAtPosition returns the adapter's item, which is the entry at that
				// position in the filtered and sorted list.
				VideoVisit dummyVisit = VideoVisit.makeDummyVisit((Agency)parent.getItemAtPosition(position));
				NetworkTestDialog.newInstance(info, dummyVisit)
					.show(activity.getSupportFragmentManager(), null);
			}
		});
	}

	public void show() {
		dialog.show();
	}

}
