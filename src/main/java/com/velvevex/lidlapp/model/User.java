/*
 * Holds the account the server sends back at sign-up; only its id is read, through getId, to open
 * a session.
 */
package com.velvevex.lidlapp.model;

/**
 * The user that createUser.php answers with, stored as JSON by PreferencesUtils.
 */
public class User
{
    private String id;
    private String name;
    private String surname;
    private String mail;
    private String nickname;

    public String getId()
    {
        return id;
    }
}
