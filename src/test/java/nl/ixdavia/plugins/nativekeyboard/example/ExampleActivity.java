/*
 * Builds a screen that holds one full-size page in a RelativeLayout, joins a NativeKeyboardImpl to
 * that page, and asks it to show the messenger bar with a placeholder, the keyboard and two
 * buttons. The activity itself is the listener and prints every result and error to standard
 * output. The keyboard field is package-visible and final, so code in the same package, such as
 * ExampleLauncher, can call it later, for example to hide the messenger.
 */
package nl.ixdavia.plugins.nativekeyboard.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import nl.ixdavia.plugins.nativekeyboard.lib.NativeKeyboardImpl;
import nl.ixdavia.plugins.nativekeyboard.lib.OnNativeKeyboardEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app's screen: a page with the messenger bar below it. Prints each result and error of the messenger.
 */
public class ExampleActivity extends Activity implements OnNativeKeyboardEventListener {

  final NativeKeyboardImpl keyboard = new NativeKeyboardImpl();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RelativeLayout screen = new RelativeLayout(this);
    View page = new View(this);
    screen.addView(page, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(screen);

    // The page already has its parent and the content view is set, so the keyboard is joined to a
    // page that sits in the layout.
    keyboard.init(this, page);
    try {
      keyboard.showMessenger(new JSONObject()
          .put("placeholder", "Type a message")
          .put("showKeyboard", true)
          .put("leftButton", new JSONObject().put("type", "text").put("value", "Photo"))
          .put("rightButton", new JSONObject().put("type", "fa").put("value", "paper-plane-o")), this);
    } catch (JSONException e) {
      // The chained puts declare JSONException, so a failure here goes down the same error path as
      // the keyboard's own errors.
      onError(e.getMessage());
    }
  }

  @Override
  public void onSuccess(JSONObject result) {
    // A null result means the call had nothing to report, so only the word success is printed.
    System.out.println(result == null ? "success" : result.toString());
  }

  @Override
  public void onError(String message) {
    System.out.println("error: " + message);
  }
}
