package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player class, which the plug-in reaches by reflection. Unity itself is not
 * rebuilt: this has only what the plug-in calls. It prints each message sent to the game and keeps
 * the last one so that the example and the tests can read what the game received.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /** The last message sent: receiver object, its method name and the message; null before any. */
    public static String[] lastMessage;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        lastMessage = new String[] {gameObject, methodName, message};
        System.out.println("Unity received " + gameObject + "." + methodName + "(" + message + ")");
    }
}
