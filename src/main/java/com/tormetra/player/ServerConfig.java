/*
 * Holds the backend base address and the activation address built from it, as constants only.
 */
package com.tormetra.player;

/**
 * Centralized backend configuration.
 */
public final class ServerConfig {
    public static final String PUBLIC_BASE = "https://media-portal.example";
    /**
     * Built from PUBLIC_BASE at compile time, so changing PUBLIC_BASE also moves this address.
     */
    public static final String ACTIVATION_URL = PUBLIC_BASE + "/activate";

    private ServerConfig() {
    }
}
