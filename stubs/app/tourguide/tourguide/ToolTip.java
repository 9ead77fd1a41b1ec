// Stand-in for TourGuide's ToolTip (tourguide.tourguide), which can't be had here: no registry
// serves TourGuide. What the tooltip of a tour step shows and does when clicked.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

public class ToolTip {
    String title;
    String description;
    int gravity = Gravity.CENTER;
    boolean shadow;
    int backgroundColor = Color.DKGRAY;
    View.OnClickListener onClickListener;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    /** Side of the target the tooltip goes on, e.g. Gravity.BOTTOM | Gravity.RIGHT. */
    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public ToolTip setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
