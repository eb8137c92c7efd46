/*
 * Drives NativeKeyboardImpl under Robolectric, with the SoftKeyboard shadows in place so that
 * showing or hiding the soft input changes the window's visible frame and triggers a new layout.
 * Before each test, setUp makes a new activity, a RelativeLayout screen that holds one page, and a
 * keyboard joined to that page. A shared listener records each result as its JSON string and each
 * error as its message, and the assertions compare those lists as whole strings. Helpers find the
 * bar's row and field, tap views, read the soft input state, and advance the main looper so that
 * delayed keyboard and animation work runs.
 */
package nl.ixdavia.plugins.nativekeyboard.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nl.ixdavia.plugins.nativekeyboard.stubs.SoftKeyboard;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * These shadows make the soft keyboard take up HEIGHT_DP of the window, which the height events
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SoftKeyboard.InputMethodManagerShadow.class, SoftKeyboard.ViewGroupShadow.class, SoftKeyboard.ActivityShadow.class})
public class NativeKeyboardImplTest {

  private final List<String> results = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();
  private final OnNativeKeyboardEventListener listener = new OnNativeKeyboardEventListener() {
    @Override
    public void onSuccess(JSONObject result) {
      // String.valueOf turns a null result into "null", so "[null]" shows that a call reported
      // nothing.
      results.add(String.valueOf(result));
    }

    @Override
    public void onError(String message) {
      errors.add(message);
    }
  };

  private Activity activity;
  private RelativeLayout screen;
  private NativeKeyboardImpl keyboard;

  @Before
  public void setUp() {
    // setup() runs the activity through its start-up, so it has a window for views and focus.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    screen = new RelativeLayout(activity);
    // The screen is both the page's parent and the content view, which is the simple case.
    keyboard = showPage(activity, screen, screen);
  }

  /** An app's screen: a full-size page in a parent layout, joined to a new NativeKeyboardImpl. */
  private static NativeKeyboardImpl showPage(Activity activity, ViewGroup parent, View content) {
    View page = new View(activity);
    // The page goes in at index 0, so a bar added to the same parent later becomes child 1, which
    // row() relies on.
    parent.addView(page, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The content can differ from the parent, as in the grandparent case, where the parent sits
    // inside another layout.
    activity.setContentView(content);
    NativeKeyboardImpl keyboard = new NativeKeyboardImpl();
    keyboard.init(activity, page);
    return keyboard;
  }

  private static JSONObject button(String type, String value) throws Exception {
    return new JSONObject().put("type", type).put("value", value);
  }

  /** The bar's row: the left button, the field and the right button, as far as they are shown. */
  private ViewGroup row() {
    // This expects the bar to be the screen's second child and the row to be the bar's first
    // child; it only works while the messenger is shown.
    return (ViewGroup) ((ViewGroup) screen.getChildAt(1)).getChildAt(0);
  }

  private EditText field() {
    // Scans the row from the left because the field's index depends on the buttons: it is at index
    // 1 when there is a left button and at index 0 when only a right button is set.
    for (int i = 0; ; i++) {
      if (row().getChildAt(i) instanceof EditText) {
        return (EditText) row().getChildAt(i);
      }
    }
  }

  private static void tap(View view) {
    // Sends only a down event at the origin, and the tests expect the buttons to act on it alone.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
  }

  private boolean keyboardShowing() {
    // Reads the visible flag that Robolectric's InputMethodManager shadow keeps.
    return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
  }

  private static void idle() {
    // 600 ms covers the delayed keyboard show and the hide animation that the tests wait for.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
  }

  @Test
  public void showMessengerAttachesTheBarBelowThePage() throws Exception {
    keyboard.showMessenger(new JSONObject().put("text", "Hi").put("placeholder", "Type a message").put("showKeyboard", true)
        .put("leftButton", button("text", "Photo").put("textStyle", "bold"))
        .put("rightButton", button("fontawesome", "fa-paper-plane-o")), listener);

    // The ready result arrives during the call, before any looper time passes.
    assertEquals("[{\"ready\":true}]", results.toString());
    assertEquals("[]", errors.toString());
    // The bar is added next to the page in the page's parent.
    assertEquals(2, screen.getChildCount());
    TextView left = (TextView) row().getChildAt(0);
    TextView right = (TextView) row().getChildAt(2);
    assertEquals("Photo", left.getText().toString());
    assertEquals(Typeface.BOLD, left.getTypeface().getStyle());
    assertEquals("Hi", field().getText().toString());
    assertEquals("Type a message", field().getHint().toString());
    // The field is expected to be a plain text field with suggestions turned off.
    assertEquals(InputType.TYPE_CLASS_TEXT, field().getInputType() & InputType.TYPE_MASK_CLASS);
    assertTrue((field().getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
    // The fontawesome name is shown as one glyph character in the icon font, not as the literal
    // text.
    assertEquals("\uf1d9", right.getText().toString());
    // assertSame holds because FontManager caches one Typeface per path.
    assertSame(FontManager.getTypeface(activity, "fonts/fontawesome-webfont.ttf"), right.getTypeface());
    assertEquals(View.VISIBLE, right.getVisibility());
    // The keyboard appears only after looper time passes, so focus and visibility are checked
    // after idle.
    idle();
    assertTrue(keyboardShowing());
    assertTrue(field().hasFocus());

    keyboard.showMessenger(new JSONObject(), listener);
    // A second show, while the bar is already up, only reports an error.
    assertEquals("[Already showing]", errors.toString());

    // a parent with two children, the only child of its own parent: the bar goes to the grandparent
    Activity other = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout grandparent = new FrameLayout(other);
    RelativeLayout parent = new RelativeLayout(other);
    parent.addView(new View(other));
    grandparent.addView(parent);
    errors.clear();
    // The page's parent has two children and is the only child of the grandparent, so the bar is
    // expected in the grandparent.
    showPage(other, parent, grandparent).showMessenger(new JSONObject()
        .put("leftButton", button("ionicon", "\uf2c7"))
        .put("rightButton", button("fa", "no-such-icon")), listener);

    assertEquals(2, grandparent.getChildCount());
    ViewGroup otherRow = (ViewGroup) ((ViewGroup) grandparent.getChildAt(1)).getChildAt(0);
    TextView ionButton = (TextView) otherRow.getChildAt(0);
    // An ionicon value is shown as given, in the ionicons font.
    assertSame(FontManager.getTypeface(other, "fonts/ionicons.ttf"), ionButton.getTypeface());
    assertEquals("\uf2c7", ionButton.getText().toString());
    assertEquals(1, errors.size());
    // An unknown name gives a single error naming the resource with a "fa_" prefix and underscores
    // in place of hyphens.
    assertTrue(errors.get(0), errors.get(0).startsWith("Could not find fontawesome resource fa_no_such_icon,"));
    // Even after the error, the right button is expected to show the same glyph as in the
    // paper-plane case.
    assertEquals("\uf1d9", ((TextView) otherRow.getChildAt(2)).getText().toString());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void typingReportsTheTextAndShowsTheSendButton() throws Exception {
    keyboard.showMessenger(new JSONObject().put("maxChars", 60).put("rightButton", button("text", "Send")), listener);
    idle();
    TextView send = (TextView) row().getChildAt(1);
    // With only a right button, the send button sits at index 1 and stays invisible while the
    // field is empty.
    assertEquals(View.INVISIBLE, send.getVisibility());

    results.clear();
    field().append("a");
    assertEquals("[{\"textChanged\":\"a\"}]", results.toString());
    assertEquals(View.VISIBLE, send.getVisibility());
    field().getText().clear();
    assertEquals(View.INVISIBLE, send.getVisibility());

    // type one letter at a time past the limit, wrapping the field to more lines
    for (int i = 0; i < 70; i++) {
      field().append("w");
    }
    // Appending one letter at a time stops at maxChars, so 70 appends leave 60 letters.
    assertEquals(60, field().length());
    results.clear();
    idle();
    JSONObject grown = new JSONObject(results.get(0));
    assertTrue(grown.toString(), grown.getInt("contentHeightDiff") > 0);
    // contentHeight is the field's height in dp, cut to an int: for example, 96 px at density 1.5
    // gives 64.
    assertEquals((int) (field().getHeight() / activity.getResources().getDisplayMetrics().density), grown.getInt("contentHeight"));

    // a pasted text is cut at the limit
    field().getText().clear();
    field().append("w".repeat(70));
    assertEquals(60, field().length());
  }

  @Test
  public void sendReportsTheTextClearsTheFieldAndClosesTheKeyboard() throws Exception {
    keyboard.showMessenger(new JSONObject().put("rightButton", button("text", "Send")), listener);
    keyboard.showMessengerKeyboard(listener);
    TextView send = (TextView) row().getChildAt(1);
    field().setText("Hello");
    results.clear();
    tap(send);
    // A send reports the text and then a textChanged with an empty string, because the field is
    // cleared.
    assertEquals("[{\"messengerRightButtonPressed\":true,\"text\":\"Hello\"}, {\"textChanged\":\"\"}]", results.toString());
    assertEquals("", field().getText().toString());
    assertFalse(keyboardShowing());

    results.clear();
    tap(send);
    // Tapping send with an empty field reports nothing.
    assertEquals("[]", results.toString());

    field().setText("Done");
    results.clear();
    field().onEditorAction(EditorInfo.IME_ACTION_DONE);
    // The Done action reports the text with messengerRightButtonPressed set to false.
    assertEquals("{\"messengerRightButtonPressed\":false,\"text\":\"Done\"}", results.get(0));

    keyboard.hideMessenger(new JSONObject(), listener);
    // With keepOpenAfterSubmit, a send still clears the field but the keyboard stays up.
    keyboard.showMessenger(new JSONObject().put("keepOpenAfterSubmit", true).put("rightButton", button("text", "Send")), listener);
    keyboard.showMessengerKeyboard(listener);
    field().setText("Hello again");
    tap(row().getChildAt(1));
    assertEquals("", field().getText().toString());
    assertTrue(keyboardShowing());
  }

  @Test
  public void leftButtonReportsItsPressUnlessDisabledByText() throws Exception {
    // disabledWhenTextEntered stops the left button from reporting once the field has text.
    keyboard.showMessenger(new JSONObject().put("leftButton", button("text", "Photo").put("disabledWhenTextEntered", true)), listener);
    results.clear();
    tap(row().getChildAt(0));
    assertEquals("[{\"messengerLeftButtonPressed\":true}]", results.toString());

    field().setText("Hi");
    results.clear();
    tap(row().getChildAt(0));
    assertEquals("[]", results.toString());
  }

  @Test
  public void updateMessengerSetsTextCaretAndKeyboard() throws Exception {
    JSONObject update = new JSONObject().put("text", "Hello").put("caretIndex", 2).put("showKeyboard", true);
    keyboard.updateMessenger(update, listener);
    // An update before showMessenger only reports this error.
    assertEquals("[Call 'showMessenger' first.]", errors.toString());

    keyboard.showMessenger(new JSONObject(), listener);
    results.clear();
    keyboard.updateMessenger(update, listener);
    assertEquals("[null]", results.toString());
    assertEquals("Hello", field().getText().toString());
    // caretIndex 2 puts the cursor after "He".
    assertEquals(2, field().getSelectionStart());
    assertTrue(keyboardShowing());
  }

  @Test
  public void showAndHideMessengerKeyboard() throws Exception {
    keyboard.showMessengerKeyboard(listener);
    keyboard.hideMessengerKeyboard(listener);
    assertEquals(2, errors.size());
    // The show error is checked only by its start, while the hide error must match exactly.
    assertTrue(errors.get(0).startsWith("Call 'showMessenger' first."));
    assertEquals("Keyboard wasn't showing.", errors.get(1));

    keyboard.showMessenger(new JSONObject(), listener);
    keyboard.showMessengerKeyboard(listener);
    assertTrue(keyboardShowing());
    assertTrue(field().hasFocus());
    keyboard.hideMessengerKeyboard(listener);
    assertFalse(keyboardShowing());
  }

  @Test
  public void hideMessengerRemovesTheBar() throws Exception {
    keyboard.showMessenger(new JSONObject(), listener);
    keyboard.hideMessenger(new JSONObject(), listener);
    assertEquals(1, screen.getChildCount());
    keyboard.hideMessenger(new JSONObject(), listener);
    assertEquals("[Already hidden]", errors.toString());

    results.clear();
    keyboard.showMessenger(new JSONObject(), listener);
    assertEquals("[{\"ready\":true}]", results.toString());
    // An animated hide keeps the bar in place until the looper runs the animation.
    keyboard.hideMessenger(new JSONObject().put("animated", true), listener);
    assertEquals(2, screen.getChildCount());
    idle();
    assertEquals(1, screen.getChildCount());
  }

  @Test
  public void keyboardEventsReportTheKeyboardAndBarHeights() throws Exception {
    keyboard.showMessenger(new JSONObject(), listener);
    keyboard.showMessengerKeyboard(listener);
    idle();
    // The bar height is reported in dp, so the row's pixel height is divided by density.
    int barHeight = (int) (row().getHeight() / activity.getResources().getDisplayMetrics().density);
    assertTrue(results.toString(), results.contains("{\"messengerBarHeightChanged\":true,\"messengerBarHeight\":" + barHeight + "}"));
    // keyboardHeight adds the bar to the keyboard: for example, 300 + 50 gives 350.
    assertTrue(results.toString(), results.contains("{\"keyboardDidShow\":true,\"keyboardHeight\":" + (SoftKeyboard.HEIGHT_DP + barHeight)
        + ",\"messengerBarHeight\":" + barHeight + "}"));

    results.clear();
    keyboard.hideMessengerKeyboard(listener);
    idle();
    // hideMessengerKeyboard reports null at once; keyboardDidHide comes only after the layout that
    // follows.
    assertEquals("[null, {\"keyboardDidHide\":true}]", results.toString());
  }
}
