// Stand-in for TourGuide's Pointer (tourguide.tourguide), which can't be had here: no registry
// serves TourGuide. The dot drawn on the target of a tour step.
package tourguide.tourguide;

import android.graphics.Color;

public class Pointer {
    int color = Color.WHITE;

    public Pointer setColor(int color) {
        this.color = color;
        return this;
    }
}
