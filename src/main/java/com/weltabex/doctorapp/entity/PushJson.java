package com.weltabex.doctorapp.entity;

import java.io.Serializable;

/**
 * A push message; payload says what it is about.
 */
public class PushJson implements Serializable {
    private Payload payload;

    public Payload getPayload() {
        return payload;
    }
}
