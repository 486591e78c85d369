package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the engine hands to the plug-in at run time.
 * It holds the game's activity and, instead of a running game, prints and keeps every message sent
 * to the engine.
 */
public class UnityPlayer {

    /**
     * Unity sets this itself; this stub never does, so it stays null until something assigns it.
     */
    public static Activity currentActivity;

    /**
     * Every message sent, oldest first, as {gameObject, method, message}.
     */
    public static final List<String[]> SentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
        SentMessages.add(new String[] {gameObject, method, message});
    }
}
