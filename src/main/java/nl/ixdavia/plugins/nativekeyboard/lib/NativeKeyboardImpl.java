/*
 * Builds a messenger bar (an edit field with optional left and right buttons) below a host view
 * and reports its events as JSON objects to an OnNativeKeyboardEventListener. init must run first:
 * it stores the activity and host view, loads the icon typefaces, reads the screen density and
 * registers a global layout listener that watches the soft keyboard. showMessenger builds the bar
 * on the UI thread and keeps its listener for later layout events. The other messenger methods
 * treat a non-null _accessorybarContainer as "showing". Most entry points first pass checkLicense,
 * and heights in events are converted from pixels to dp with the stored density.
 */
package nl.ixdavia.plugins.nativekeyboard.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeKeyboardImpl {

  /**
   * Duration shared by the slide-in in showMessenger and the slide-out in hideMessenger.
   */
  private static final int MESSENGER_SLIDE_ANIMATION_MSEC = 500;
  /**
   * Set by showMessenger and used by the layout listener and by
   * sendMessengerBarHeightChangedEvent; cleanup does not clear it.
   */
  private OnNativeKeyboardEventListener _messengerEventListener;

  private Activity activity;
  private View view;
  /**
   * Outer container added to the host view's parent. A non-null value means the messenger is
   * showing, and its child 0 is the bar whose height is reported.
   */
  private LinearLayout _accessorybarContainer;
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  private View rootView;

  /**
   * Last bar height sent, in dp, so that a height event fires only when the value changes.
   */
  private int previousMessengerBarHeight = 0;
  private EditText editText;
  /**
   * Pixels per dp, set in init and used as the divisor for every dp value sent to listeners.
   */
  private float density;
  private TextView leftButton;
  private TextView rightButton;
  /**
   * Construction time in milliseconds; it starts the five-minute grace period in checkLicense.
   */
  private long appStartTs;
  /**
   * Null until the first checkLicense call; after that the computed answer is cached for the
   * lifetime of this object.
   */
  private Boolean licenseIsValid;

  private Typeface fontAwesomeFont;
  private Typeface ioniconsFont;

  public NativeKeyboardImpl() {
    appStartTs = System.currentTimeMillis();
  }

  /**
   * Must run before every other method, because each one uses activity and view; showMessenger
   * also reuses the host view's layout params and parent. Either typeface may be null, and
   * configureCommonButtonProperties checks for that.
   */
  public void init(Activity activity, View view) {
    this.activity = activity;
    this.view = view;
    fontAwesomeFont = FontManager.getTypeface(activity.getApplicationContext(), "fonts/fontawesome-webfont.ttf");
    ioniconsFont = FontManager.getTypeface(activity.getApplicationContext(), "fonts/ionicons.ttf");

    final DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Example: a density of 3.0 turns 300 px into 100 dp in the height events.
    density = metrics.density;

    // detect keyboard to send extra events
    rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
    layoutListener = new NKOnGlobalLayoutListener();
    // The listener stays registered. While no messenger is showing, it returns early.
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  /**
   * Creates a fresh EditText on each call. It must run after configureRightButton, because the
   * layout and text listeners are only attached when rightButton is already non-null.
   */
  private void configureEditText(final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    editText = new EditText(activity);

    // text area resizing
    editText.setLines(4);
    editText.setSingleLine();
    editText.setMinLines(1);
    editText.setMaxLines(8);
    editText.setHorizontallyScrolling(false);

    // optString yields an empty string for a missing key, so the field then starts with no text
    // and no hint.
    editText.setText(options.optString("text"));
    editText.setHint(options.optString("placeholder"));
    // Color.parseColor throws IllegalArgumentException for an unparseable colour, and the
    // JSONException handler in showMessenger does not catch that.
    editText.setHintTextColor(Color.parseColor(options.optString("placeholderColor", "#CCCCCC")));
    editText.setPadding(20, 0, 20, 20);
    editText.setTextColor(Color.parseColor(options.optString("textColor", "#444444")));
    editText.setGravity(Gravity.BOTTOM);
    editText.setBackgroundColor(Color.parseColor(options.optString("textViewBackgroundColor", "#F6F6F6")));
    // Uses reflection to point the private cursor field at a drawable named "cursor" in the app
    // package. Any failure is swallowed, and the platform's default cursor stays in place.
    try {
      Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
      f.setAccessible(true);
      int cursorId = activity.getResources().getIdentifier("cursor", "drawable", activity.getPackageName());
      f.set(editText, cursorId);
    } catch (Exception ignore) {
    }
    // Suggestions are suppressed unless the option is explicitly false. Both branches keep
    // multi-line input and sentence capitalisation.
    if (options.optBoolean("suppressSuggestions", true)) {
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    } else {
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }
    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

    if (options.has("maxChars")) {
      final int maxChars = options.getInt("maxChars");
      InputFilter filter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
          // keep is the room left once the replaced range of dest is removed. Example: with
          // maxChars 10 and a dest of 8 chars with nothing replaced, inserting 5 chars gives keep
          // 2, so only the first 2 are kept. keep >= 5 would return null and accept the input
          // unchanged; keep <= 0 drops all of it.
          int keep = maxChars - (dest.length() - (dend - dstart));
          if (keep <= 0) {
            return "";
          }
          if (keep >= end - start) {
            return null;
          }
          return source.subSequence(start, start + keep);
        }
      };
      // setFilters replaces the whole filter array, so this length filter is the only one.
      editText.setFilters(new InputFilter[]{filter});
    }

    if (rightButton != null) {
      editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          // calculate the change in height of the inputfield
          if (editText.getText().toString().length() > 0) {
            // Values are converted to dp. Example: bottom 600 and oldBottom 540 at density 2 give
            // a diff of 30. Nothing is sent while the field is empty.
            int heightChangeDifference = (int) ((bottom - oldBottom) / density);
            int contentHeightInDp = (int) (editText.getHeight() / density);

            try {
              JSONObject result = new JSONObject()
                  .put("contentHeight", contentHeightInDp)
                  .put("contentHeightDiff", heightChangeDifference);
              eventListener.onSuccess(result);

              // Child 0 of the container is the bar holding the buttons and the field. The helper
              // drops the event if this height equals the last one sent.
              int messengerBarHeightInDp = (int) (_accessorybarContainer.getChildAt(0).getHeight() / density);
              sendMessengerBarHeightChangedEvent(messengerBarHeightInDp);

            } catch (JSONException ignore) {
              // ignore
            }
          }
        }
      });

      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Runs for every change, including setText from updateMessenger and the clear after a
          // message is sent.
          sendTextChangedEventToListener(eventListener);

          // The right button fades in when the first character appears and fades out when the
          // field empties. Checking the current visibility keeps the animation from restarting on
          // every keystroke.
          if (editText.getText().toString().length() > 0) {
            if (rightButton.getVisibility() == View.INVISIBLE) {
              rightButton.setVisibility(View.VISIBLE);
              AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
              fadeInAnimation.setDuration(400);
              rightButton.startAnimation(fadeInAnimation);
            }
          } else if (rightButton.getVisibility() == View.VISIBLE) {
            rightButton.setVisibility(View.INVISIBLE);
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
            fadeOutAnimation.setDuration(300);
            rightButton.startAnimation(fadeOutAnimation);
          }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
      });
    }

    // Copies the host view's layout params and then sets weight 1, so the field takes the width
    // left between the buttons. The next lines switch the height to wrap content.
    LinearLayout.LayoutParams editTxtParams = new LinearLayout.LayoutParams(view.getLayoutParams());
    editTxtParams.weight = 1;
    editText.setLayoutParams(editTxtParams);
    editText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done action sends the text with messengerRightButtonPressed set to false. Returning
        // false leaves the default editor handling in place.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          sendEnteredTextToListener(false, eventListener);
        }
        return false;
      }
    });

    // Focus and the keyboard are requested 400 ms later. The Handler is created inside the
    // UI-thread runnable of showMessenger, so it posts to the main looper.
    if (options.optBoolean("showKeyboard", false)) {
      new Handler().postDelayed(new Runnable() {
        public void run() {
          editText.requestFocus();
          InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
          editText.setSelection(editText.getText().length());
        }
      }, 400);
    }
  }

  /**
   * Chooses font and text by "type". "fa" or "fontawesome" looks up a string resource, "ion" or
   * "ionicon" shows the raw value in the Ionicons font, and anything else is plain text with an
   * optional bold or italic style. A missing icon font is reported through onError, but the button
   * is still configured.
   */
  private void configureCommonButtonProperties(TextView button, final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    button.setGravity(Gravity.CENTER);
    button.setTextColor(Color.parseColor(options.optString("color", "#444444")));
    button.setPadding(30, 20, 30, 20);

    String text = options.optString("value", "");
    String type = options.optString("type", "text");

    if ("fa".equalsIgnoreCase(type) || "fontawesome".equalsIgnoreCase(type)) {
      if (fontAwesomeFont == null) {
        eventListener.onError("FontAwesome font not found.");
      } else {
        button.setTypeface(fontAwesomeFont);
      }
      // Example: "paper-plane" becomes "fa-paper-plane" and then the resource name
      // "fa_paper_plane".
      String faName = text.startsWith("fa-") ? text : "fa-" + text;
      final String paramName = faName.replace('-', '_');
      final int resId = activity.getResources().getIdentifier(paramName, "string", activity.getPackageName());
      // getIdentifier returns 0 for an unknown name, and getString(0) throws NotFoundException,
      // which switches to the paper-plane fallback.
      try {
        button.setText(activity.getResources().getString(resId));
      } catch (Resources.NotFoundException ignore) {
        eventListener.onError("Could not find fontawesome resource " + paramName + ", you're probably trying to use a relatively new fa icon. Using fa-paper-plane-o as fallback.");
        final int paperPlaneResId = activity.getResources().getIdentifier("fa_paper_plane_o", "string", activity.getPackageName());
        button.setText(activity.getResources().getString(paperPlaneResId));
      }
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

    } else if ("ion".equalsIgnoreCase(type) || "ionicon".equalsIgnoreCase(type)) {
      if (ioniconsFont == null) {
        eventListener.onError("Ionicons font not found.");
      } else {
        button.setTypeface(ioniconsFont);
      }
      button.setText(text);
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

    } else {
      button.setText(text);
      String textStyle = options.optString("textStyle", "normal");
      if ("bold".equals(textStyle)) {
        button.setTypeface(null, Typeface.BOLD);
      } else if ("italic".equals(textStyle)) {
        button.setTypeface(null, Typeface.ITALIC);
      }
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }
  }

  /**
   * Without a "leftButton" key the field is left as it is: null at first and after cleanup.
   */
  private void configureLeftButton(final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    if (!options.has("leftButton")) {
      return;
    }
    final JSONObject leftButtonConfig = options.getJSONObject("leftButton");

    leftButton = new TextView(activity);
    configureCommonButtonProperties(leftButton, leftButtonConfig, eventListener);
    leftButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // When true, presses are not reported while the edit field holds any text.
    final boolean leftButtonDisabledWhenTextEntered = leftButtonConfig.optBoolean("disabledWhenTextEntered", false);

    // listener to raise the buttonPressed event
    leftButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) { // TODO maybe use an OnClickListener and theVisual effect as well
        // The left button checks the license here. The right button's path checks it inside
        // sendEnteredTextToListener.
        if (!checkLicense()) {
          eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
          return false;
        }
        try {
          // unless it's disabled, raise the event
          if (!leftButtonDisabledWhenTextEntered || editText.length() == 0) {
            JSONObject result = new JSONObject()
                .put("messengerLeftButtonPressed", true);
            eventListener.onSuccess(result);
          }
        } catch (JSONException e) {
          eventListener.onError(e.getMessage());
        }
        return false;
      }
    });
  }

  private void configureRightButton(final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    if (!options.has("rightButton")) {
      return;
    }
    final JSONObject rightButtonConfig = options.getJSONObject("rightButton");

    rightButton = new TextView(activity);
    configureCommonButtonProperties(rightButton, rightButtonConfig, eventListener);

    // hidden by default unless prefilling text
    if (!options.has("text")) {
      rightButton.setVisibility(View.INVISIBLE);
    }

    // listener to raise the messageEntered event
    rightButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) { // TODO maybe use an OnClickListener and theVisual effect as well
        sendEnteredTextToListener(true, eventListener);

        // optionally close the keyboard
        if (!options.optBoolean("keepOpenAfterSubmit", false)) {
          if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
          }
          NativeKeyboardImpl.this.view.requestFocus();
        }
        return true;
      }
    });
  }

  /**
   * Gives focus and the keyboard back to an existing messenger. onSuccess(null) is sent from the
   * UI thread, and only when an edit field exists.
   */
  public void showMessengerKeyboard(final OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
      eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
      return;
    }
    if (_accessorybarContainer == null) {
      eventListener.onError("Call 'showMessenger' first. You can use this method to give focus back to the messenger once its lost.");
      return;
    }

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (editText != null) {
          editText.requestFocus();
          InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
          editText.setSelection(editText.getText().length());
          eventListener.onSuccess(null);
        }
      }
    });
  }

  /**
   * Unlike showing, hiding the keyboard has no license check.
   */
  public void hideMessengerKeyboard(final OnNativeKeyboardEventListener eventListener) {
    if (_accessorybarContainer == null) {
      eventListener.onError("Keyboard wasn't showing.");
      return;
    }

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        hideKeyboard();
        eventListener.onSuccess(null);
      }
    });
  }

  /**
   * The guards run on the caller's thread. The container field is only set at the end of the
   * UI-thread runnable, after the view is attached.
   */
  public void showMessenger(final JSONObject options, final OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
      eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
      return;
    }
    if (_accessorybarContainer != null) {
      eventListener.onError("Already showing");
      return;
    }

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // Order matters: the right button must exist before configureEditText attaches the
          // listeners that toggle it.
          configureLeftButton(options, eventListener);
          configureRightButton(options, eventListener);
          configureEditText(options, eventListener);

          // Builds the hierarchy: a horizontal bottom-aligned container holds the bar, and the bar
          // holds the left button, the field and the right button in that order.
          LinearLayout containerLayout = new LinearLayout(activity);

          // ALIGN_PARENT_BOTTOM only has an effect when the parent it is added to is a
          // RelativeLayout.
          RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(view.getLayoutParams());
          containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          containerLayout.setGravity(Gravity.BOTTOM);
          containerLayout.setLayoutParams(containerLayoutParams);
          containerLayout.setOrientation(LinearLayout.HORIZONTAL);

          LinearLayout sendMessageLayout = new LinearLayout(activity);
          sendMessageLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          sendMessageLayout.setPadding(4, 20, 4, 28);
          sendMessageLayout.setGravity(Gravity.BOTTOM);
          addBackgroundColorAndBorder(sendMessageLayout);

          if (leftButton != null) {
            sendMessageLayout.addView(leftButton);
          }

          sendMessageLayout.addView(editText);

          if (rightButton != null) {
            sendMessageLayout.addView(rightButton);
          }

          containerLayout.addView(sendMessageLayout);


          // Stored before the container is attached, so the layout listener can report as soon as
          // _accessorybarContainer is set.
          _messengerEventListener = eventListener;

          // The bar slides up from 160 px below its final place. ABSOLUTE offsets are in pixels.
          if (options.optBoolean("animated", false)) {
            TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.ABSOLUTE, 160.0f, Animation.ABSOLUTE, 0.0f);
            animation.setDuration(MESSENGER_SLIDE_ANIMATION_MSEC);
            containerLayout.clearAnimation();
            containerLayout.setAnimation(animation);
            containerLayout.startLayoutAnimation();
          }

          // attach to the grandparent when the parent has two children and the grandparent only this one
          ViewGroup vg = (ViewGroup) view.getParent();
          // Example: if the host's parent holds the host plus one other child, and that parent is
          // the only child of its own parent, the bar is added to the grandparent instead.
          if (vg.getChildCount() == 2) {
            ViewGroup parentVg = (ViewGroup) vg.getParent();
            if (parentVg.getChildCount() == 1) {
              vg = parentVg;
            }
          }

          vg.addView(containerLayout);
          // From here on, the guards in the other methods treat the messenger as showing.
          _accessorybarContainer = containerLayout;

          JSONObject result = new JSONObject()
              .put("ready", true);
          eventListener.onSuccess(result);

        } catch (JSONException e) {
          eventListener.onError(e.getMessage());
        }
      }

      private void addBackgroundColorAndBorder(final LinearLayout holder) {
        // setBackground exists from API 16, so older devices keep the bar without a background or
        // border.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          // bummer
        } else {
          // apply a border and a mask to the text message composer area
          GradientDrawable gradientDrawable = new GradientDrawable();
          gradientDrawable.setShape(GradientDrawable.RECTANGLE);

          int backgroundColor = Color.parseColor(options.optString("backgroundColor", "#F6F6F6"));
          // Giving the gradient the same colour at both ends yields a solid fill, with a 3 px
          // light grey stroke.
          gradientDrawable.setColors(new int[]{backgroundColor, backgroundColor});
          gradientDrawable.setStroke(3, Color.LTGRAY);

          holder.setBackground(gradientDrawable);
        }
      }

    });
  }

  /**
   * Changes text, focus or caret of the showing messenger. Setting text fires the text watcher, so
   * listeners get textChanged.
   */
  public void updateMessenger(final JSONObject options, final OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
      eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
      return;
    }
    if (_accessorybarContainer == null) {
      eventListener.onError("Call 'showMessenger' first.");
      return;
    }

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (options.has("text")) {
          editText.setText(options.optString("text"));
        }
        if (options.optBoolean("showKeyboard", false)) {
          editText.requestFocus();
          InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
        final int caretIndex = options.optInt("caretIndex", -1);
        // Example: with 5 characters, caret values 0 to 5 are applied, while 6 or the default -1
        // are ignored.
        if (caretIndex >= 0 && caretIndex <= editText.getText().length()) {
          editText.setSelection(caretIndex);
        }
        eventListener.onSuccess(null);
      }
    });
  }

  /**
   * With animation, the bar slides 160 px down and cleanup runs when the animation ends. onSuccess
   * is still sent right away, before that end. Without animation, cleanup runs at once.
   */
  public void hideMessenger(final JSONObject options, final OnNativeKeyboardEventListener eventListener) {
    if (_accessorybarContainer == null) {
      eventListener.onError("Already hidden");
      return;
    }

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (options.optBoolean("animated", false)) {
          TranslateAnimation animation = new TranslateAnimation(
              Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
              Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 160.0f
          );
          animation.setDuration(MESSENGER_SLIDE_ANIMATION_MSEC);
          animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
              // nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              NativeKeyboardImpl.this.cleanup();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
              // nothing
            }
          });
          _accessorybarContainer.clearAnimation();
          _accessorybarContainer.setAnimation(animation);
          _accessorybarContainer.startLayoutAnimation();
        } else {
          NativeKeyboardImpl.this.cleanup();
        }
        eventListener.onSuccess(null);
      }
    });
  }

  /**
   * Detaches the container and drops the views, so the next showMessenger builds new ones. The
   * event listener and the last sent bar height are kept, and the keyboard is hidden last.
   */
  private void cleanup() {
    ((ViewGroup) _accessorybarContainer.getParent()).removeView(_accessorybarContainer);
    _accessorybarContainer = null;
    editText = null;
    leftButton = null;
    rightButton = null;
    hideKeyboard();
  }

  private void hideKeyboard() {
    // The window token comes from whichever view has focus. With no focused view, nothing is
    // hidden.
    if (activity.getCurrentFocus() != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  private void sendTextChangedEventToListener(OnNativeKeyboardEventListener eventListener) {
    try {
      JSONObject result = new JSONObject()
          .put("textChanged", editText.getText().toString());
      eventListener.onSuccess(result);
    } catch (JSONException e) {
      eventListener.onError(e.getMessage());
    }
  }

  /**
   * Empty text sends nothing. After a send, clearing the field fires the text watcher, which sends
   * textChanged with an empty string and fades the right button out.
   */
  private void sendEnteredTextToListener(boolean hasPushedRightButton, OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
      eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
      return;
    }

    String text = editText.getText().toString();
    // don't send an empty message
    if (!"".equals(text)) {
      try {
        JSONObject result = new JSONObject()
            .put("messengerRightButtonPressed", hasPushedRightButton)
            .put("text", text);
        eventListener.onSuccess(result);
        editText.getText().clear();
      } catch (JSONException e) {
        eventListener.onError(e.getMessage());
      }
    }
  }

  /**
   * The first call works out the license and caches it. A package name containing any of four
   * listed substrings, compared in upper case, always counts as licensed. Otherwise the value from
   * getExpectedLicense must equal one of two string resources, and a missing resource counts as
   * unlicensed. NoSuchAlgorithmException counts as licensed.
   */
  private boolean checkLicense() {
    if (licenseIsValid == null) {
      String packageName = activity.getPackageName();
      String packageNameUpperCase = packageName.toUpperCase();

      // always valid
      if (packageNameUpperCase.contains("PROTOTYPE")) {
        licenseIsValid = true;

        // always valid
      } else if (packageNameUpperCase.contains("TEST")) {
        licenseIsValid = true;

        // always valid
      } else if (packageNameUpperCase.contains("COM.EXAMPLE.APPONE")) {
        licenseIsValid = true;

        // always valid
      } else if (packageNameUpperCase.contains("COM.EXAMPLE.APPTWO")) {
        licenseIsValid = true;

      } else {
        final String packageNameLicense = "NativeKeyboardPluginLicense";
        final String packageNameLicenseAlt = "NativeKeyboardPluginLicenseAlt";
        // getIdentifier returns 0 for a missing resource, and getString(0) then throws
        // NotFoundException, which the catch below turns into false.
        int resIdCurrent = activity.getResources().getIdentifier(packageNameLicense, "string", packageName);
        int resIdAlt = activity.getResources().getIdentifier(packageNameLicenseAlt, "string", packageName);

        try {
          String expectedResult = getExpectedLicense(packageNameUpperCase);
          licenseIsValid = expectedResult.equals(activity.getResources().getString(resIdCurrent))
              || expectedResult.equals(activity.getResources().getString(resIdAlt));
        } catch (Resources.NotFoundException e) {
          licenseIsValid = false;
        } catch (NoSuchAlgorithmException e) {
          licenseIsValid = true;
        }
      }
    }
    // without a valid license, usage is allowed during the first 5 minutes after the app is started
    return licenseIsValid || System.currentTimeMillis() - appStartTs < 300000;
  }

  /**
   * Hashes "pack:" plus the upper-case package name with SHA-256 and encodes the digest as 64
   * lower-case hex characters. It returns the 20 characters at indexes 2 to 21. getBytes uses the
   * platform default charset.
   */
  private String getExpectedLicense(String packageNameUpperCase) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(("pack:" + packageNameUpperCase).getBytes());
    byte byteData[] = md.digest();

    // convert the bytes to hex format
    StringBuilder sb = new StringBuilder();
    for (byte aByteData : byteData) {
      // Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes "ff". Single-digit
      // values are padded, so 10 becomes "0a".
      String hex = Integer.toHexString(0xff & aByteData);
      if (hex.length() == 1) {
        sb.append('0');
      }
      sb.append(hex);
    }
    String sha256 = sb.toString();

    // the license is a substring of the hex digest
    return sha256.substring(2, 22);
  }

  /**
   * On every layout pass while the messenger shows, it measures the keyboard in dp as the display
   * height minus the bottom of the visible frame. It reports a show when that exceeds 100 dp and
   * has changed, and a hide when it drops by more than 100 dp. Every pass also forwards the bar
   * height to the change event.
   */
  private class NKOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Keyboard height in dp from the previous layout pass, starting at 0.
     */
    int previousHeightDiff = 0;

    @Override
    public void onGlobalLayout() {
      // only relevant while the messenger is showing
      if (_messengerEventListener == null || _accessorybarContainer == null) {
        return;
      }

      Rect r = new Rect();
      rootView.getWindowVisibleDisplayFrame(r);
      int screenHeight = rootView.getRootView().getHeight();

      // get screen height and calculate the difference with the usable area from the r
      int displayHeight;

      // From API 21 the display size is used. Before that, the root view's height stands in for
      // it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // This will also take into account any translucent bars.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayHeight = size.y;
      } else {
        displayHeight = screenHeight;
      }

      // calculate the keyboard height
      int keyboardHeight = (int) ((displayHeight - r.bottom) / density);

      // get the messenger bar height, and add it to the keyboard height as
      // without it the messenger bar would need to manually positioned
      // with a certain bottom space which would be different across devices
      int messengerBarHeight = (int) (_accessorybarContainer.getChildAt(0).getHeight() / density);

      // a threshold of 100dp filters out the softkey bar showing/hiding
      if (keyboardHeight > 100 && keyboardHeight != previousHeightDiff) {
        try {
          JSONObject result = new JSONObject()
              .put("keyboardDidShow", true)
              .put("keyboardHeight", keyboardHeight + messengerBarHeight)
              .put("messengerBarHeight", messengerBarHeight);
          _messengerEventListener.onSuccess(result);
        } catch (JSONException ignore) {
        }
      } else if (keyboardHeight != previousHeightDiff && (previousHeightDiff - keyboardHeight) > 100) {
        try {
          JSONObject result = new JSONObject()
              .put("keyboardDidHide", true);
          _messengerEventListener.onSuccess(result);
        } catch (JSONException ignore) {
        }
      }

      // the visible height of the messenger may have changed even without the keyboard
      // appearing or disappearing, for instance when wrapping to a new line
      sendMessengerBarHeightChangedEvent(messengerBarHeight);

      previousHeightDiff = keyboardHeight;
    }
  }

  /**
   * Sends only when the height differs from the last one sent. It is called from the edit field's
   * layout listener and from the global layout listener, and both report through
   * _messengerEventListener.
   */
  private void sendMessengerBarHeightChangedEvent(int messengerBarHeight) {
    if (messengerBarHeight != previousMessengerBarHeight) {
      previousMessengerBarHeight = messengerBarHeight;
      try {
        JSONObject result = new JSONObject()
            .put("messengerBarHeightChanged", true)
            .put("messengerBarHeight", messengerBarHeight);
        _messengerEventListener.onSuccess(result);
      } catch (JSONException ignore) {
      }
    }
  }
}
