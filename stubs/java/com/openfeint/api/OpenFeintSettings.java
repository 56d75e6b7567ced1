package com.openfeint.api;

/** STAND-IN for the OpenFeint SDK (no registry serves it): the game's keys, kept as given. */
public class OpenFeintSettings
{
    final String name;
    final String productKey;
    final String secret;
    final String applicationId;

    public OpenFeintSettings(String name, String productKey, String secret, String applicationId)
    {
        this.name = name;
        this.productKey = productKey;
        this.secret = secret;
        this.applicationId = applicationId;
    }
}
