/*
 * Static helpers that wrap Android logging, activity starts, e-mail checks, short toasts and
 * opening a URL with ACTION_VIEW, so a screen needs one call instead of building the intent or
 * toast itself.
 */
package com.velvevex.lidlapp.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

/**
 * Logging, navigation, validation and toast helpers shared by the screens.
 */
public class Utils
{
    public static void showErrorLog(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static void showDebugLog(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void startActivity(Activity activity, Class<?> cls)
    {
        activity.startActivity(new Intent(activity, cls));
    }

    public static boolean isEmailValid(String email)
    {
        // The whole text must match the pattern, so a name followed by @ with no domain fails; a
        // null email throws inside matcher.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void showToast(Context context, String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the url in the browser.
     */
    public static void openWebPage(Activity activity, String url)
    {
        // Uri.parse does not check the text; if no app handles the view intent, startActivity
        // throws.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
