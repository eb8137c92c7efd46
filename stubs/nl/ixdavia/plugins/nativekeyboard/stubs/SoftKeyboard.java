/*
 * Stand-in for a device's soft keyboard, for Robolectric, which has none (test code only, not part of the library).
 * Use its shadows through @Config(shadows = {SoftKeyboard.InputMethodManagerShadow.class,
 * SoftKeyboard.ViewGroupShadow.class, SoftKeyboard.ActivityShadow.class}): while Robolectric's
 * InputMethodManager reports the soft input as shown, the window's visible display frame ends HEIGHT_DP above the
 * window's bottom; the windows are laid out again when the keyboard shows or hides; and an Activity's
 * current focus is the view that has the focus in its window, as on a device.
 */
package nl.ixdavia.plugins.nativekeyboard.stubs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowViewGroup;

public final class SoftKeyboard {

  /** The keyboard's height, in dp. */
  public static final int HEIGHT_DP = 300;

  private SoftKeyboard() {
  }

  @Implements(InputMethodManager.class)
  public static class InputMethodManagerShadow extends ShadowInputMethodManager {

    @Implementation
    @Override
    protected boolean showSoftInput(View view, int flags) {
      boolean result = super.showSoftInput(view, flags);
      layOutWindows();
      return result;
    }

    @Implementation
    @Override
    protected boolean hideSoftInputFromWindow(IBinder windowToken, int flags) {
      boolean result = super.hideSoftInputFromWindow(windowToken, flags);
      layOutWindows();
      return result;
    }

    private static void layOutWindows() {
      for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
        window.requestLayout();
      }
    }
  }

  @Implements(ViewGroup.class)
  public static class ViewGroupShadow extends ShadowViewGroup {

    @Implementation
    @Override
    protected void getWindowVisibleDisplayFrame(Rect outRect) {
      super.getWindowVisibleDisplayFrame(outRect);
      Context context = realViewGroup.getContext();
      InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (Shadows.shadowOf(imm).isSoftInputVisible()) {
        outRect.bottom -= (int) (HEIGHT_DP * context.getResources().getDisplayMetrics().density);
      }
    }
  }

  @Implements(Activity.class)
  public static class ActivityShadow extends ShadowActivity {

    @Implementation
    @Override
    protected View getCurrentFocus() {
      View decorView = realActivity.getWindow().peekDecorView();
      return decorView == null ? null : decorView.findFocus();
    }
  }
}
