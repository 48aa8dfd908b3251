/*
 * Tests the sign-up form. Valid fields send the user to BackendStub, store it, clear the completed
 * flag and open Home. A bad e-mail shows its field error and sends nothing, and an unreachable
 * server gives a connection-error toast. form fills the four fields and pressLogin clicks the
 * button.
 */
package com.velvevex.lidlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import com.velvevex.lidlapp.presentation.activities.HomeActivity;
import com.velvevex.lidlapp.presentation.activities.LoginActivity;
import com.velvevex.lidlapp.utilities.PreferencesUtils;
import com.velvevex.lidlapp.webservices.WebServiceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class LoginActivityTest extends BackendTest {

    private LoginActivity form(String name, String surname, String email, String nick) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.nameEt)).setText(name);
        ((EditText) activity.findViewById(R.id.surnameEt)).setText(surname);
        ((EditText) activity.findViewById(R.id.emailEt)).setText(email);
        ((EditText) activity.findViewById(R.id.nickEt)).setText(nick);
        return activity;
    }

    private void pressLogin(LoginActivity activity) {
        // The login button is taken to be the last child of the fields' parent, so this depends on
        // that layout order.
        ViewGroup fields = (ViewGroup) activity.findViewById(R.id.nickEt).getParent();
        fields.getChildAt(fields.getChildCount() - 1).performClick();
    }

    @Test
    public void signUpStoresTheUserAndOpensHome() throws Exception {
        // Set beforehand so the test can see sign-up reset it to false.
        PreferencesUtils.setGameCompleted(app, true);
        LoginActivity activity = form("Mario", "Rossi", "mario@test.example", "mario");
        pressLogin(activity);

        assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // The first user BackendStub creates is expected to have id 1.
        assertEquals("1", PreferencesUtils.getUserCredentials(app).getId());
        assertTrue(PreferencesUtils.isLoggedIn(app));
        assertFalse(PreferencesUtils.isGameCompleted(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidEmailShowsItsErrorAndSendsNothing() throws Exception {
        // Only the e-mail stops the request here: blank name, surname and nick do not, as the
        // second press shows.
        LoginActivity activity = form("", "", "mario@", "");
        pressLogin(activity);

        EditText email = activity.findViewById(R.id.emailEt);
        assertEquals(activity.getString(R.string.email_error), email.getError().toString());
        // No activity started and no login stored: the bad address stopped everything before any
        // request.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(PreferencesUtils.isLoggedIn(app));

        // Blank fields become placeholders; the stand-in's first user proves nothing was sent before.
        email.setText("");
        pressLogin(activity);
        awaitStarted();
        assertEquals("1", PreferencesUtils.getUserCredentials(app).getId());
    }

    @Test
    public void unreachableBackendToastsConnectionError() throws Exception {
        // Binding a server socket to port 0 reserves a free port; closing it at the end of the try
        // leaves a port that refuses connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            // stopBackend clears this property after the test, as it does the usual one.
            System.setProperty(WebServiceUtils.SERVER_PROPERTY, "http://localhost:" + closed.getLocalPort() + "/");
        }
        LoginActivity activity = form("Mario", "Rossi", "mario@test.example", "mario");
        pressLogin(activity);

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferencesUtils.isLoggedIn(app));
    }
}
