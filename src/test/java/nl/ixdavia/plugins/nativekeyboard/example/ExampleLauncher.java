package nl.ixdavia.plugins.nativekeyboard.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;

import nl.ixdavia.plugins.nativekeyboard.stubs.SoftKeyboard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example under Robolectric: for each message given on the command line (messages separated by '|'),
 * taps the messenger's field, types the message and taps the send button; then hides the messenger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SoftKeyboard.InputMethodManagerShadow.class, SoftKeyboard.ViewGroupShadow.class, SoftKeyboard.ActivityShadow.class})
public class ExampleLauncher {

  private static final String MESSAGES = "example.messages";

  public static void main(String[] args) {
    // Robolectric loads this class again in its own class loader: the messages go there as a property
    System.setProperty(MESSAGES, String.join("|", args));
    Result result = JUnitCore.runClasses(ExampleLauncher.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() {
    ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    // the messenger shows the keyboard 400 ms after it shows
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

    EditText field = findField(activity.getWindow().getDecorView());
    ViewGroup bar = (ViewGroup) field.getParent();
    View sendButton = bar.getChildAt(bar.indexOfChild(field) + 1);
    String messages = System.getProperty(MESSAGES, "");
    for (String message : messages.isEmpty() ? new String[0] : messages.split("\\|", -1)) {
      tap(activity, field);
      field.setText(message);
      shadowOf(Looper.getMainLooper()).idle();
      tap(activity, sendButton);
    }
    activity.keyboard.hideMessenger(new JSONObject(), activity);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static EditText findField(View view) {
    if (view instanceof EditText) {
      return (EditText) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        EditText field = findField(group.getChildAt(i));
        if (field != null) {
          return field;
        }
      }
    }
    return null;
  }

  /** A finger's tap on the middle of the view, through the activity's window. */
  private static void tap(ExampleActivity activity, View view) {
    int[] location = new int[2];
    view.getLocationInWindow(location);
    float x = location[0] + view.getWidth() / 2f;
    float y = location[1] + view.getHeight() / 2f;
    long downTime = SystemClock.uptimeMillis();
    activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }
}
