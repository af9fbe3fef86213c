/*
 * Checks the home screen after logging in as the data file's visitor: visit rows, joining a visit,
 * cancelling one and testing a facility. Each test starts from a reset Server, so edits to its
 * data in one test do not carry into the next. Rows are read from the RecyclerView after
 * scrolling. Cancel tests also read the server's visits array directly to see what changed. logIn
 * is static so other test classes can reuse it.
 */
package com.garderia.icsmobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garderia.icsmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;
import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    private Server server;
    private final Device device = new Device();
    private HomeScreenActivity home;

    @Before
    public void setUp() throws Exception {
        server = Server.get();
        server.reset();
        // Every test starts on the home screen that logIn returns.
        home = logIn(device);
    }

    @After
    public void tearDown() {
        device.shutDown();
    }

    /** Logs the data file's visitor in from the launcher and waits for the home screen. */
    static HomeScreenActivity logIn(Device device) {
        // The typed user name and password are the ones the reset server data accepts.
        device.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) device.top().findViewById(R.id.login_username)).setText("visitor");
        ((EditText) device.top().findViewById(R.id.login_password)).setText("secret");
        device.top().findViewById(R.id.login_button).performClick();
        device.until("the home screen", 20000, () -> device.top() instanceof HomeScreenActivity);
        return (HomeScreenActivity) device.top();
    }

    private RecyclerView list() {
        return (RecyclerView) home.findViewById(R.id.home_visits);
    }

    /** The row at this position, scrolled into view. */
    private View row(int position) {
        // RecyclerView only has holders for laid-out positions. The row is scrolled into view and
        // the device run first, because findViewHolderForAdapterPosition would otherwise return
        // null.
        list().scrollToPosition(position);
        device.run(300);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row at this position once the server has allowed its cancel button. */
    private View cancelableRow(int position) {
        View row = row(position);
        // Waiting on visibility, rather than a fixed delay, covers however long the answer takes.
        device.until("the cancel button", 15000, () -> row.findViewById(R.id.cancel_button_phone).getVisibility() == View.VISIBLE);
        return row;
    }

    private String label() {
        // Reads the label of the most recently added dialog, the last entry of Device.dialogs().
        return ((TextView) Device.dialogs().get(Device.dialogs().size() - 1).findViewById(R.id.label)).getText().toString();
    }

    @Test
    public void joinOnTheFirstOffsiteVisitOpensItsNetworkTest() {
        View first = row(0);
        // Row 0 is offsite, so its on_site marker is hidden.
        assertEquals(View.GONE, first.findViewById(R.id.on_site).getVisibility());
        first.findViewById(R.id.join_button).performClick();
        device.until("the network test to pass", 30000, () -> device.find("Continue") != null);
        assertEquals("Your connection is good enough for a video visit", label());
        // Row 1 has no join_button view at all, so findViewById returns null.
        assertNull(row(1).findViewById(R.id.join_button));
    }

    @Test
    public void cancelButtonShowsOnlyWhereTheServerAllowsIt() {
        cancelableRow(1);
        View onSite = row(2);
        // Runs 1500 so a late visibility change on row 2 would show before the assertions.
        device.run(1500);
        assertEquals("John Doe (A-1001)", ((TextView) onSite.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, onSite.findViewById(R.id.on_site).getVisibility());
        assertEquals(View.GONE, onSite.findViewById(R.id.cancel_button_phone).getVisibility());
    }

    @Test
    public void cancellingNeedsTheRequiredFieldsAndRemovesTheVisit() throws Exception {
        cancelableRow(1).findViewById(R.id.cancel_button_phone).performClick();
        AlertDialog dialog = (AlertDialog) Device.dialogs().get(0);
        LinearLayout form = (LinearLayout) dialog.findViewById(R.id.linear_layout);
        // Form children are read by index: 0 is the warning text, 1 the reason EditText, 2 the
        // CheckBox.
        assertEquals("Cancelling a visit cannot be undone.", ((TextView) form.getChildAt(0)).getText().toString());
        View confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Confirm stays disabled with neither field filled and with only the reason filled. It
        // enables once the box is also checked.
        assertFalse(confirm.isEnabled());
        ((EditText) form.getChildAt(1)).setText("Travel");
        assertFalse(confirm.isEnabled());
        ((CheckBox) form.getChildAt(2)).setChecked(true);
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        // The list drops from 4 visits to 3 once the cancel goes through, and the server data must
        // no longer hold visit_id 102.
        device.until("the list without the visit", 15000, () -> list().getAdapter().getItemCount() == 3);
        assertNull(findVisit(102));
    }

    @Test
    public void aRefusedCancelKeepsTheVisitAndSaysSo() throws Exception {
        cancelableRow(1).findViewById(R.id.cancel_button_phone).performClick();
        AlertDialog dialog = (AlertDialog) Device.dialogs().get(0);
        LinearLayout form = (LinearLayout) dialog.findViewById(R.id.linear_layout);
        ((EditText) form.getChildAt(1)).setText("Travel");
        ((CheckBox) form.getChildAt(2)).setChecked(true);
        // Visit 102 is marked not cancelable after the form is filled but before confirming, so
        // only the server's answer differs from the test above.
        findVisit(102).put("cancelable", false);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.until("the refusal", 15000, () -> "The visit could not be cancelled".equals(ShadowToast.getTextOfLatestToast()));
        // The list keeps all 4 visits, and the server still holds 102.
        assertEquals(4, list().getAdapter().getItemCount());
        assertNotNull(findVisit(102));
    }

    private org.json.JSONObject findVisit(int visitId) throws Exception {
        // Linear scan of the server's visits array; returns null when no entry has that visit_id.
        org.json.JSONArray visits = server.data().getJSONArray("visits");
        for (int i = 0; i < visits.length(); i++) {
            if (visits.getJSONObject(i).getInt("visit_id") == visitId) {
                return visits.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void testingAFacilityListsVideoAgenciesSortedAndRunsTheTest() {
        home.findViewById(R.id.home_test_connection).performClick();
        Dialog select = Device.dialogs().get(0);
        ListView agencies = (ListView) select.findViewById(R.id.agency_list);
        assertEquals(2, agencies.getAdapter().getCount());
        // The sort ignores case. Plain String.compareTo would put 'N' (78) before 'e' (101), yet
        // the lowercase entry comes first.
        assertEquals("east valley detention", agencies.getAdapter().getItem(0).toString());
        assertEquals("North County Jail", agencies.getAdapter().getItem(1).toString());

        agencies.performItemClick(null, 0, 0);
        // Choosing an agency closes the selection dialog before the network test runs.
        assertFalse(select.isShowing());
        device.until("the network test to pass", 30000, () -> device.find("Continue") != null);
        assertEquals("Your connection is good enough for a video visit", label());
    }
}
