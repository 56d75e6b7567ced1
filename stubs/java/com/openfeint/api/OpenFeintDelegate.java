package com.openfeint.api;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

/** STAND-IN for the OpenFeint SDK (no registry serves it): told of sign-ins; does nothing unless overridden. */
public class OpenFeintDelegate
{
    public void userLoggedIn(CurrentUser user)
    {
    }

    public void userLoggedOut(User user)
    {
    }
}
