package com.devtodev.core;

/**
 * Stand-in for the DevToDev analytics SDK (not served): counts the sessions it is told of and
 * sends nothing.
 */
public class DevToDev {

    private static int openSessions;

    public static synchronized void startSession() {
        openSessions++;
    }

    public static synchronized void endSession() {
        openSessions = Math.max(0, openSessions - 1);
    }
}
