package com.google.vr.audio.unity;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

/** Native binding of the Cardboard Audio plugin for Unity. */
public class CardboardAudio {
  static {
    // Loaded once when the class is first used, so every native method below can bind.
    System.loadLibrary("audiopluginvrunity");
  }

  /** Passes the class loader and application context to the native plugin. */
  private static native void setApplicationState(ClassLoader classLoader, Context context);

  /**
   * Hands the class loader and application context of the current Unity activity to the native
   * plugin so it can call Java classes through JNI.
   */
  public static void setUnityApplicationState() {
    // Reads the static current activity at call time, so this must run only after Unity has set
    // it; a null activity fails here with an exception.
    Activity currentActivity = UnityPlayer.currentActivity;
    setApplicationState(
        currentActivity.getClass().getClassLoader(), currentActivity.getApplicationContext());
  }
}
