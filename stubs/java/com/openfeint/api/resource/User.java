package com.openfeint.api.resource;

/** STAND-IN for the OpenFeint SDK (no registry serves it): a user of the stand-in service. */
public class User
{
    private final String mUserId;

    public User(String userId)
    {
        mUserId = userId;
    }

    public String userID()
    {
        return mUserId;
    }
}
