// Stand-in for AppIntro (com.github.paolorotolo.appintro), which can't be had here: the served
// 4.1.0 is built on the pre-androidx support Fragment. An activity that shows the added slides one
// at a time over a bar with skip, the slide dots, next and done; on the last slide next gives way
// to done. The buttons carry their texts, so they can be found by them.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private FrameLayout container;
    private LinearLayout indicator;
    private Button skipButton, nextButton, doneButton;
    private boolean skipButtonEnabled = true, progressButtonEnabled = true;
    private int selectedIndicatorColor = Color.DKGRAY, unselectedIndicatorColor = Color.LTGRAY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        // a fixed id, so slides the fragment manager restores after a restart find their container
        container.setId(android.R.id.tabcontent);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        skipButton = button("Skip", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipPressed(slides.get(current));
            }
        });
        nextButton = button("→", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSlide(current + 1);
            }
        });
        doneButton = button("Done", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed(slides.get(current));
            }
        });
        indicator = new LinearLayout(this);
        indicator.setGravity(android.view.Gravity.CENTER);
        bar.addView(skipButton);
        bar.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bar.addView(nextButton);
        bar.addView(doneButton);
        root.addView(bar);
        setContentView(root);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        TextView dot = new TextView(this);
        dot.setText("●");
        indicator.addView(dot);
        showSlide(Math.max(current, 0));
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    public void setSkipText(CharSequence text) {
        skipButton.setText(text);
    }

    public void setDoneText(CharSequence text) {
        doneButton.setText(text);
    }

    /** typeURL: a font file in the assets, e.g. "fonts/Sans.ttf"; one that can't be loaded leaves the font as it is. */
    public void setSkipTextTypeface(String typeURL) {
        setTypeface(skipButton, typeURL);
    }

    public void setDoneTextTypeface(String typeURL) {
        setTypeface(doneButton, typeURL);
    }

    public void setColorSkipButton(int color) {
        skipButton.setTextColor(color);
    }

    public void setColorDoneText(int color) {
        doneButton.setTextColor(color);
    }

    public void setNextArrowColor(int color) {
        nextButton.setTextColor(color);
    }

    public void setIndicatorColor(int selectedIndicatorColor, int unselectedIndicatorColor) {
        this.selectedIndicatorColor = selectedIndicatorColor;
        this.unselectedIndicatorColor = unselectedIndicatorColor;
        showSlide(Math.max(current, 0));
    }

    public void showSkipButton(boolean showButton) {
        skipButtonEnabled = showButton;
        showSlide(Math.max(current, 0));
    }

    public void setProgressButtonEnabled(boolean progressButtonEnabled) {
        this.progressButtonEnabled = progressButtonEnabled;
        showSlide(Math.max(current, 0));
    }

    /** Shows slide index, or only brings the buttons and dots up to date when it is shown already. */
    private void showSlide(int index) {
        if (slides.isEmpty())
            return;
        boolean last = index == slides.size() - 1;
        skipButton.setVisibility(skipButtonEnabled && !last ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(progressButtonEnabled && !last ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(progressButtonEnabled && last ? View.VISIBLE : View.GONE);
        for (int i = 0; i < indicator.getChildCount(); i++)
            ((TextView) indicator.getChildAt(i)).setTextColor(i == index ? selectedIndicatorColor : unselectedIndicatorColor);
        if (index == current)
            return;
        Fragment old = current >= 0 ? slides.get(current) : null;
        current = index;
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slides.get(index)).commit();
        if (old != null)
            onSlideChanged(old, slides.get(index));
    }

    private void setTypeface(Button button, String typeURL) {
        try {
            button.setTypeface(Typeface.createFromAsset(getAssets(), typeURL));
        } catch (RuntimeException e) {
            Log.w("AppIntro", "font not loaded: " + typeURL, e);
        }
    }

    private Button button(CharSequence text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(listener);
        return button;
    }
}
