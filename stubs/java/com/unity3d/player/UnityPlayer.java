// Stand-in for Unity's player (not served by any registry): the members the project calls. Unity
// itself is not rebuilt; messages sent to Unity objects are logged and kept in `messages`.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        Log.i("UnityPlayer", "UnitySendMessage " + line);
        messages.add(line);
    }
}
