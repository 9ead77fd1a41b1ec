// Stand-in for TourGuide's Overlay (tourguide.tourguide), which can't be had here: no registry
// serves TourGuide. The shade laid over the screen during a tour step.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.animation.Animation;

public class Overlay {
    int backgroundColor = Color.parseColor("#55000000");
    boolean disableClick;
    Animation enterAnimation;

    public Overlay setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /** true: touches on the shade don't reach the views under it. */
    public Overlay disableClick(boolean disableClick) {
        this.disableClick = disableClick;
        return this;
    }

    public Overlay setEnterAnimation(Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }
}
