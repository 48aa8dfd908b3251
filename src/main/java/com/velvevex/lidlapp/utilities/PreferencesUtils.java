/*
 * Reads and writes the user's session state in the private "userSettings" preferences file: a
 * login flag, a game-completed flag, the User object as Gson JSON, and a session id. Each writer
 * uses commit, which saves synchronously on the calling thread before returning. Getters return
 * false or null for keys that were never written, and clearPreferences resets them all at once.
 */
package com.velvevex.lidlapp.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.velvevex.lidlapp.model.User;

public class PreferencesUtils
{
    private static final String APP_SETTINGS_NAME = "appSettings";
    private static final String USER_SETTINGS_NAME = "userSettings";
    private static final String LOGGEDIN_ATTR_NAME = "loggedIn";
    private static final String GAMECOMPLETED_NAME = "gameCompleted";
    private static final String USER_CREDENTIALS_NAME = "userCredentials";
    private static final String SESSIONID_NAME = "sessionId";
  
    /*  Clear saved preferences  */
    public static void clearPreferences(Context context)
    {
        // clear removes every key in userSettings, so the login flag, the game-completed flag, the
        // credentials and the session id all go back to their defaults.
        SharedPreferences userSettings = context.getSharedPreferences(USER_SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editUserSettings = userSettings.edit();
        
        editUserSettings.clear();
        editUserSettings.commit();
    }
    
    /*  logged in preference  */
    public static boolean isLoggedIn(Context context)
    {
        SharedPreferences userSettings = context.getSharedPreferences(USER_SETTINGS_NAME, Context.MODE_PRIVATE);
        return userSettings.getBoolean(LOGGEDIN_ATTR_NAME, false);
    }  
    
    public static void setLoggedIn(Context context, boolean logged)  
    {
        SharedPreferences userSettings = context.getSharedPreferences(USER_SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editUserSettings = userSettings.edit();
        
        editUserSettings.putBoolean(LOGGEDIN_ATTR_NAME, logged);
        editUserSettings.commit();
    }
        
    /*  game completed preference  */
    public static boolean isGameCompleted(Context context)
    {
        SharedPreferences userSettings = context.getSharedPreferences(USER_SETTINGS_NAME, Context.MODE_PRIVATE);
        // Stays false until setGameCompleted stores true, and returns to false after
        // clearPreferences.
        return userSettings.getBoolean(GAMECOMPLETED_NAME, false);
    }  
    
    public static void setGameCompleted(Context context, boolean completed)  
    {
        SharedPreferences userSettings = context.getSharedPreferences(USER_SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editUserSettings = userSettings.edit();
        
        editUserSettings.putBoolean(GAMECOMPLETED_NAME, completed);
        editUserSettings.commit();
    }
    
    /*  user model  */
    public static void setUserCredentials(Context context, User obj)
    {
        SharedPreferences settings = context.getSharedPreferences(USER_SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editSettings = settings.edit();
        
        Gson gson = new Gson();
        
        // The whole User is serialized to one JSON string, which getUserCredentials turns back
        // into a User with the same default Gson settings.
        String jsonString = gson.toJson(obj); 

        editSettings.putString(USER_CREDENTIALS_NAME, jsonString);
        editSettings.commit();
    }

    public static User getUserCredentials(Context context)
    {
        User user = null;
        SharedPreferences settings = context.getSharedPreferences(USER_SETTINGS_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String jsonString = settings.getString(USER_CREDENTIALS_NAME, null);

        // With no stored value, the method returns null without parsing; a stored string that is
        // not valid JSON makes fromJson throw.
        if (jsonString != null)
        {
            user = gson.fromJson(jsonString, User.class);
        }
        
        return user;
    }
    
    /*  token  */
    public static void setSessionId(Context context, String sessionId)
    {
        SharedPreferences settings = context.getSharedPreferences(USER_SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editSettings = settings.edit();
        // Passing null removes the key, so getSessionId then returns null.
        editSettings.putString(SESSIONID_NAME, sessionId);
        editSettings.commit();
    }

    public static String getSessionId(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(USER_SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getString(SESSIONID_NAME, null);
    }
}
