// Stand-in for the Unity engine's player class (the game engine is not part of this project):
// the activity the engine runs in, and the message channel from Java to the engine, which here
// prints each message as one line "object.method message" on standard output.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + "." + methodName + " " + message);
    }
}
