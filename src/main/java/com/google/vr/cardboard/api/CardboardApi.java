package com.google.vr.cardboard.api;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.vr.cardboard.DisplaySynchronizer;
import com.google.vr.cardboard.DisplayUtils;
import com.google.vr.cardboard.VrParamsProvider;
import com.google.vr.cardboard.VrParamsProviderFactory;
import com.google.vr.cardboard.api.proto.nano.CardboardApiData;
import com.google.vrtoolkit.cardboard.proto.nano.CardboardDevice;

/** Java wrapper around the native Cardboard API. */
public class CardboardApi {

  // Load the required native libraries.
  static {
    try {
      // An UnsatisfiedLinkError is swallowed, so the class still loads; the first native call then
      // fails with UnsatisfiedLinkError instead.
      System.loadLibrary("cardboard_api_jni");
    } catch (UnsatisfiedLinkError e) {
      // A missing library is ignored here.
    }
  }

  private native boolean nativeSetDeviceParams(long nativeCardboardApi, byte[] deviceParams);

  private native void nativeSetDisplayMetrics(
      long nativeCardboardApi, int widthPixels, int heightPixels, float xDpi, float yDpi);

  private native long nativeCreate(
      Context context,
      long nativeDisplaySynchronizerContext,
      int widthPixels,
      int heightPixels,
      float xDpi,
      float yDpi);

  private native void nativeReleaseCardboardApi(long nativeCardboardApi);

  private native long nativeRetainCardboardApi(long nativeCardboardApi);

  private native void nativeDistortAndRenderTexture(
      long nativeCardboardApi, int eye, byte[] params, float[] uv, long timestampNanos);

  private native float[] nativeComputeDistortedPoint(long nativeCardboardApi, int eye, float[] uv);

  private native String nativeGetViewerVendor(long nativeCardboardApi);

  private native String nativeGetViewerModel(long nativeCardboardApi);

  private native int[] nativeGetRecommendedRenderTargetSize(long nativeCardboardApi);

  private native int[] nativeGetWindowBounds(long nativeCardboardApi);

  private native float[] nativeGetEyeFromHeadMatrix(long nativeCardboardApi, int eye);

  private native void nativeGetHeadPoseInStartSpace(
      long nativeCardboardApi, float[] outPose, long timestampNanos);

  private native void nativeInitializeGl(long nativeCardboardApi);

  private native void nativeResetTracking(long nativeCardboardApi);

  private native void nativePauseTracking(long nativeCardboardApi);

  private native void nativeResumeTracking(long nativeCardboardApi);

  private native void nativeReconnectSensors(long nativeCardboardApi);

  private native boolean nativeSetDefaultViewerProfile(long api, String profileString);

  private native byte[] nativeGetRecommendedRenderTextureParams(long nativeCardboardApi);

  private native byte[] nativeGetNonDistortedRecommendedRenderTextureParams(
      long nativeCardboardApi);

  private native void nativeSetBoolParameter(long nativeCardboardApi, int param, boolean value);

  private native boolean nativeGetBoolParameter(long nativeCardboardApi, int param);

  static native void nativeDestroyRenderTextureParams(long nativeTextureParams);

  private final long nativeCardboardApi;
  private final Context context;
  private final DisplaySynchronizer displaySynchronizer;
  private final VrParamsProvider vrParamsProvider;

  public CardboardApi(Context context, DisplaySynchronizer displaySynchronizer) {
    this.context = context;
    this.displaySynchronizer = displaySynchronizer;
    // Zero tells the native layer there is no display synchronizer.
    long nativeDisplaySyncContext = 0;
    if (displaySynchronizer != null) {
      // Retained before nativeCreate so the handle stays valid for the native object built from
      // it.
      nativeDisplaySyncContext = displaySynchronizer.retainNativeDisplaySynchronizer();
    }
    // Must be assigned before computeDisplayMetrics, which reads phone params through this
    // provider.
    vrParamsProvider = VrParamsProviderFactory.create(context);
    DisplayMetrics displayMetrics = computeDisplayMetrics();
    // Only the application context is passed, so the native layer holds no reference to an
    // activity.
    nativeCardboardApi =
        nativeCreate(
            context.getApplicationContext(),
            nativeDisplaySyncContext,
            displayMetrics.widthPixels,
            displayMetrics.heightPixels,
            displayMetrics.xdpi,
            displayMetrics.ydpi);
  }

  private DisplayMetrics computeDisplayMetrics() {
    // Uses the synchronizer's display when present, else the default display, then applies any
    // phone-params override.
    return DisplayUtils.getDisplayMetricsWithOverride(
        displaySynchronizer == null ? DisplayUtils.getDefaultDisplay(context)
                                    : displaySynchronizer.getDisplay(),
        vrParamsProvider.readPhoneParams());
  }

  private boolean setDeviceParams(byte[] deviceParamsSerialized) {
    return nativeSetDeviceParams(nativeCardboardApi, deviceParamsSerialized);
  }

  private void setDisplayMetrics(DisplayMetrics displayMetrics) {
    nativeSetDisplayMetrics(
        nativeCardboardApi,
        displayMetrics.widthPixels,
        displayMetrics.heightPixels,
        displayMetrics.xdpi,
        displayMetrics.ydpi);
  }

  // Releases the native reference held by this object.
  @Override
  protected void finalize() throws Throwable {
    try {
      // Drops the reference this object holds; after finalization the handle must not be used
      // again.
      nativeReleaseCardboardApi(nativeCardboardApi);
    } finally {
      super.finalize();
    }
  }

  /**
   * Distorts a rendered texture and renders it.
   *
   * @param eye The eye view to be rendered.
   * @param renderTextureParamsList A set of render texture parameters.
   * @param sensorSampleUv Optional UV correction; may be null.
   * @param timestampNanos A timestamp in nanoseconds.
   */
  public void distortAndRenderTexture(
      int eye, RenderTextureParamsList renderTextureParamsList, float[] sensorSampleUv,
      long timestampNanos) {
    // Both branches call the same native method; a null UV array reaches the native layer as null.
    if (sensorSampleUv == null) {
      nativeDistortAndRenderTexture(
          nativeCardboardApi, eye, renderTextureParamsList.toByteArray(), null, timestampNanos);
    } else {
      nativeDistortAndRenderTexture(nativeCardboardApi, eye, renderTextureParamsList.toByteArray(),
          sensorSampleUv, timestampNanos);
    }
  }

  /**
   * Computes the distorted UV coordinates of a pixel position of the rendered frame.
   *
   * @param eye The eye view.
   * @param uv The UV coordinates of a pixel position of the rendered frame.
   * @return An array of six floats.
   */
  public float[] computeDistortedPoint(int eye, float[] uv) {
    float[] outputUv = nativeComputeDistortedPoint(nativeCardboardApi, eye, uv);
    // The native result is checked for exactly six floats; any other length throws rather than
    // return partial data.
    if (outputUv.length != 6) {
      throw new RuntimeException("Invalid UV coordinates output.");
    }
    return outputUv;
  }

  /**
   * Ids passed as ints to the bool parameter methods; NUM_PARAM_IDS is the count of ids, 0 through
   * 2.
   */
  public static abstract class BoolParameterId {
    public static final int CHROMATIC_ABERRATION_CORRECTION_ID = 0;
    public static final int VIGNETTE_ID = 1;
    public static final int GYRO_BIAS_ESTIMATION_ID = 2;
    public static final int NUM_PARAM_IDS = 3;
  }

  /**
   * Sets a boolean parameter value.
   *
   * @param param Must be a {@link BoolParameterId}.
   * @param value The boolean parameter value to set.
   */
  public void setBoolParameter(int param, boolean value) {
    nativeSetBoolParameter(nativeCardboardApi, param, value);
  }

  /**
   * Gets a boolean parameter value.
   *
   * @param param Must be a {@link BoolParameterId}.
   * @return The boolean parameter value.
   */
  public boolean getBoolParameter(int param) {
    return nativeGetBoolParameter(nativeCardboardApi, param);
  }

  /**
   * Returns the Cardboard viewer vendor string.
   *
   * @return The Cardboard viewer vendor string.
   */
  public String getViewerVendor() {
    return nativeGetViewerVendor(nativeCardboardApi);
  }

  /**
   * Returns the Cardboard viewer model string.
   *
   * @return The Cardboard viewer model string.
   */
  public String getViewerModel() {
    return nativeGetViewerModel(nativeCardboardApi);
  }

  /**
   * Refresh cached DeviceParams by querying the VrParamsProvider.
   */
  public void refreshViewerProfile() {
    // Obtain protobuf.
    CardboardDevice.DeviceParams params = vrParamsProvider.readDeviceParams();
    // A null read leaves the native device params as they were.
    if (params != null) {
      // The native layer takes the serialized protobuf bytes, not the message object.
      byte[] deviceParamsString = MessageNano.toByteArray(params);
      // The success flag from the native layer is discarded here.
      setDeviceParams(deviceParamsString);
    }
  }

  /**
   * Refresh cached DisplayMetrics from the current display.
   */
  public void refreshDisplayMetrics() {
    // Recomputed each call, so display or phone-param changes since construction take effect.
    DisplayMetrics displayMetrics = computeDisplayMetrics();
    setDisplayMetrics(displayMetrics);
  }

  /**
   * Changes the default viewer profile based on the given string.
   *
   * @param profile The viewer profile string.
   * @return The result reported by the native layer.
   */
  public boolean setDefaultViewerProfile(String profile) {
    return nativeSetDefaultViewerProfile(nativeCardboardApi, profile);
  }

  /**
   * Gets the recommended render target size.
   *
   * @return The recommended render target size as [width, height].
   */
  public int[] getRecommendedRenderTargetSize() {
    int[] size = nativeGetRecommendedRenderTargetSize(nativeCardboardApi);
    // Expects exactly [width, height]; any other length throws.
    if (size.length != 2) {
      throw new RuntimeException("Invalid render target size.");
    }
    return size;
  }

  /**
   * Retrieves the current window bounds.
   *
   * @return An array of four window bounds.
   */
  public int[] getWindowBounds() {
    int[] windowBounds = nativeGetWindowBounds(nativeCardboardApi);
    // Exactly four values are required, or this throws.
    if (windowBounds.length != 4) {
      throw new RuntimeException("Invalid window bounds.");
    }
    return windowBounds;
  }

  /**
   * Gets the recommended render texture mesh distortion correction parameters.
   *
   * @return The parameters of the distortion-corrected textures the client is expected to render
   *     to.
   */
  public RenderTextureParamsList getRecommendedRenderTextureParams() {
    try {
      // The native layer returns a serialized RenderTextureParamsListData; bytes that fail to
      // parse are rethrown unchecked.
      CardboardApiData.RenderTextureParamsListData renderTextureParamsListData =
          CardboardApiData.RenderTextureParamsListData.parseFrom(
              nativeGetRecommendedRenderTextureParams(nativeCardboardApi));
      return new RenderTextureParamsList(renderTextureParamsListData);
    } catch (InvalidProtocolBufferNanoException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Gets the recommended render texture params without mesh distortion correction.
   *
   * @return Parameters of the undistorted textures the client is expected to render to.
   */
  public RenderTextureParamsList getNonDistortedRecommendedRenderTextureParams() {
    try {
      // Same parsing and error handling as getRecommendedRenderTextureParams.
      CardboardApiData.RenderTextureParamsListData renderTextureParamsListData =
          CardboardApiData.RenderTextureParamsListData.parseFrom(
              nativeGetNonDistortedRecommendedRenderTextureParams(nativeCardboardApi));
      return new RenderTextureParamsList(renderTextureParamsListData);
    } catch (InvalidProtocolBufferNanoException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get an "eye from head" matrix, representing the pose of the eye in head coordinates.
   *
   * @param eye The eye to create the pose for, e.g. left or right.
   * @return An eye-from-head matrix as a [16]-array.
   */
  public float[] getEyeFromHeadMatrix(int eye) {
    float[] matrix = nativeGetEyeFromHeadMatrix(nativeCardboardApi, eye);
    // A 4x4 matrix has 16 elements; any other length throws.
    if (matrix.length != 16) {
      throw new RuntimeException("Invalid eye from head matrix.");
    }
    return matrix;
  }

  /**
   * Writes the head pose in start space for the given timestamp.
   *
   * @param outHeadPose Receives the head pose as a four-by-four matrix; must be a float[16].
   * @param timestampNanos The timestamp in nanoseconds at which the head pose is taken.
   */
  public void getHeadPoseInStartSpace(float[] outHeadPose, long timestampNanos) {
    // The caller owns the output buffer; it is filled in place, so a wrong size is rejected before
    // the native write.
    if (outHeadPose == null || outHeadPose.length != 16) {
      throw new IllegalArgumentException(
          "Invalid head pose argument, must be a float[16].");
    }
    nativeGetHeadPoseInStartSpace(nativeCardboardApi, outHeadPose, timestampNanos);
  }

  /** Initializes the OpenGL resources of the native layer. */
  public void initializeGl() {
    // Sets up the OpenGL resources of the native layer; the caller decides on which thread this
    // runs.
    nativeInitializeGl(nativeCardboardApi);
  }

  /** Resets sensor and head tracking. */
  public void resetTracking() {
    nativeResetTracking(nativeCardboardApi);
  }

  /**
   * Pauses sensor tracking.
   */
  public void pauseTracking() {
    nativePauseTracking(nativeCardboardApi);
  }

  /**
   * Resumes sensor tracking.
   */
  public void resumeTracking() {
    nativeResumeTracking(nativeCardboardApi);
  }

  /**
   * Reconnects the sensors.
   */
  public void reconnectSensors() {
    nativeReconnectSensors(nativeCardboardApi);
  }

  /**
   * Sets the trigger event handler.
   */
  public void setTriggerEventHandler(Runnable onTriggerEvent) {
    // No-op.
  }

  /**
   * Sets the back gesture event handler.
   */
  public void setBackGestureEventHandler(Runnable onBackGestureEvent) {
    // No-op.
  }

  /**
   * The raw handle stays owned by this object and is released in finalize, so callers must not use
   * it after this object is collected.
   */
  public long getNativeCardboardApi() {
    return nativeCardboardApi;
  }
}
