package nl.ixdavia.plugins.nativekeyboard.lib;

import org.json.JSONObject;

/**
 * Receives what the user does with the messenger bar, and the outcome of each call to {@link NativeKeyboardImpl}.
 */
public interface OnNativeKeyboardEventListener {

  /** @param result the event or the call's result; null when a call has nothing to report */
  void onSuccess(JSONObject result);

  void onError(String message);
}
