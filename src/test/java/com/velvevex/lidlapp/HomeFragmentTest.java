package com.velvevex.lidlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.Gson;
import com.velvevex.lidlapp.model.User;
import com.velvevex.lidlapp.presentation.activities.GameActivity;
import com.velvevex.lidlapp.presentation.activities.HomeActivity;
import com.velvevex.lidlapp.utilities.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HomeFragmentTest extends BackendTest {

    private HomeActivity pressEnter() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> true);
        activity.findViewById(R.id.enterBtn).performClick();
        return activity;
    }

    @Test
    public void enterStartsASessionAndOpensTheGame() throws Exception {
        signUp();

        pressEnter();

        assertEquals(GameActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("1", PreferencesUtils.getSessionId(app));
    }

    @Test
    public void unknownUserToastsSessionErrorAndFreesTheButton() throws Exception {
        PreferencesUtils.setUserCredentials(app, new Gson().fromJson("{\"id\":\"42\"}", User.class));

        HomeActivity activity = pressEnter();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressView).getVisibility());

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.session_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.enterBtn).isClickable());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressView).getVisibility());
    }
}
