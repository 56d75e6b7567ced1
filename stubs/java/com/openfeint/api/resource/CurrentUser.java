package com.openfeint.api.resource;

/** STAND-IN for the OpenFeint SDK (no registry serves it): the signed-in user. */
public class CurrentUser extends User
{
    public CurrentUser(String userId)
    {
        super(userId);
    }
}
