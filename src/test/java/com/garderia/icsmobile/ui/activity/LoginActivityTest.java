/*
 * Drives LoginActivity against the reset test server with good, wrong and empty credentials. logIn
 * types both fields, presses the button and returns the login activity. message then reads that
 * activity's login_message text. Each test checks which screen ends up on top and what was shown.
 */
package com.garderia.icsmobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.garderia.icsmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        Server.get().reset();
    }

    @After
    public void tearDown() {
        device.shutDown();
    }

    private Activity logIn(String user, String password) {
        Activity login = device.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    private String message(Activity login) {
        return ((TextView) login.findViewById(R.id.login_message)).getText().toString();
    }

    @Test
    public void goodCredentialsOpenHomeWithTheVisitsAndAreRemembered() {
        logIn("visitor", "secret");
        device.until("the home screen", 20000, () -> device.top() instanceof HomeScreenActivity);
        RecyclerView list = (RecyclerView) device.top().findViewById(R.id.home_visits);
        // The home list holds 4 visits from the server data.
        assertEquals(4, list.getAdapter().getItemCount());
        // The device runs 500 before searching for the row's name text.
        device.run(500);
        assertNotNull(device.find("John Doe (A-1001)"));

        // After shutdown, a new login launch must already show the user name, so the name outlives
        // the activity that took it.
        device.shutDown();
        Activity again = device.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        assertEquals("visitor", ((EditText) again.findViewById(R.id.login_username)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsAnErrorAndStays() {
        Activity login = logIn("visitor", "wrong");
        // A wrong password gets a message beginning Log in failed, and the login screen stays on
        // top.
        device.until("the error", 20000, () -> message(login).startsWith("Log in failed"));
        assertTrue(device.top() instanceof LoginActivity);
    }

    @Test
    public void emptyFieldIsRefusedOnTheScreen() {
        Activity login = logIn("visitor", "");
        // No wait is used: the message is already set when performClick returns. The button stays
        // enabled so the user can try again.
        assertEquals("Enter your user name and password", message(login));
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }
}
