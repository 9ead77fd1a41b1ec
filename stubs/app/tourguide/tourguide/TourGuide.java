// Stand-in for TourGuide (tourguide.tourguide), which can't be had here: no registry serves it.
// playOn(view) lays the overlay's shade, a dot on the target and the tooltip (title, description,
// colour) beside the target on the tooltip's gravity over the activity's window; clicking the
// tooltip runs its click listener; cleanUp() takes them away.
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Draws a tour step as plain views in one FrameLayout laid over the activity's decor view: a
 * shade, a still dot centred on the target and a tooltip box placed beside it, each only if that
 * part was set. playOn calls cleanUp first, so one guide shows one step at a time.
 */
public class TourGuide {

    public enum Technique {
        Click
    }

    private final Activity activity;
    private Technique technique;
    private ToolTip toolTip;
    private Overlay overlay;
    private Pointer pointer;
    private FrameLayout frame;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /**
     * The technique is stored but never read, so it changes nothing that is drawn.
     */
    public TourGuide with(Technique technique) {
        this.technique = technique;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide playOn(final View target) {
        cleanUp();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        frame = new FrameLayout(activity);
        decor.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int[] location = new int[2];
        target.getLocationInWindow(location);
        int left = location[0], top = location[1];
        int right = left + target.getWidth(), bottom = top + target.getHeight();

        // Unlike TourGuide's overlay, this shade has no cut-out around the target, so it covers
        // the target as well. With disableClick false the shade is not clickable.
        if (overlay != null) {
            View shade = new View(activity);
            shade.setBackgroundColor(overlay.backgroundColor);
            shade.setClickable(overlay.disableClick);
            frame.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (overlay.enterAnimation != null)
                shade.startAnimation(overlay.enterAnimation);
        }

        if (pointer != null) {
            int size = dp(24);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(pointer.color);
            View pointerView = new View(activity);
            pointerView.setBackground(dot);
            pointerView.setX((left + right - size) / 2f);
            pointerView.setY((top + bottom - size) / 2f);
            frame.addView(pointerView, new FrameLayout.LayoutParams(size, size));
        }

        if (toolTip != null) {
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(dp(12), dp(12), dp(12), dp(12));
            box.setBackgroundColor(toolTip.backgroundColor);
            if (toolTip.shadow)
                box.setElevation(dp(6));
            TextView title = new TextView(activity);
            title.setText(toolTip.title);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(0xFFFFFFFF);
            box.addView(title);
            TextView description = new TextView(activity);
            description.setText(toolTip.description);
            description.setTextColor(0xFFFFFFFF);
            box.addView(description);
            box.setOnClickListener(toolTip.onClickListener);

            // beside the target on the gravity's sides, kept on the screen
            int screenWidth = decor.getWidth() > 0 ? decor.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = decor.getHeight() > 0 ? decor.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
            box.measure(View.MeasureSpec.makeMeasureSpec(screenWidth * 4 / 5, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
            int width = box.getMeasuredWidth(), height = box.getMeasuredHeight();
            int gravity = toolTip.gravity;
            int x = (gravity & Gravity.RIGHT) == Gravity.RIGHT ? right
                    : (gravity & Gravity.LEFT) == Gravity.LEFT ? left - width : (left + right - width) / 2;
            int y = (gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? bottom
                    : (gravity & Gravity.TOP) == Gravity.TOP ? top - height : (top + bottom - height) / 2;
            box.setX(Math.max(0, Math.min(x, screenWidth - width)));
            box.setY(Math.max(0, Math.min(y, screenHeight - height)));
            frame.addView(box, new FrameLayout.LayoutParams(width, height));
        }
        return this;
    }

    public void cleanUp() {
        if (frame != null)
            ((ViewGroup) frame.getParent()).removeView(frame);
        frame = null;
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
