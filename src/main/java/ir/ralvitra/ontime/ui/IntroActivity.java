/*
 * Shows a five-slide image introduction with AppIntro and styles the skip and done buttons with
 * translated labels, the app's font and black colors. Skip and done both start LaunchActivity with
 * NEW_TASK and CLEAR_TOP, so any activities above an existing LaunchActivity in the task are
 * cleared.
 */
package ir.ralvitra.ontime.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.fragment.IntroFragment;

public class IntroActivity extends AppIntro
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addSlide(IntroFragment.newInstance(R.drawable.intro1));
        addSlide(IntroFragment.newInstance(R.drawable.intro2));
        addSlide(IntroFragment.newInstance(R.drawable.intro3));
        addSlide(IntroFragment.newInstance(R.drawable.intro4));
        addSlide(IntroFragment.newInstance(R.drawable.intro5));


        setSkipText(Utility.getTrans(R.string.surrend));
        // The typeface path is the fonts folder joined with the name Utility.getFont returns.
        setSkipTextTypeface("fonts/" + Utility.getFont());
        setColorSkipButton(Color.BLACK);

        setDoneText(Utility.getTrans(R.string.login));
        setDoneTextTypeface("fonts/" + Utility.getFont());
        setColorDoneText(Color.BLACK);


        setNextArrowColor(Color.BLACK);

        setIndicatorColor(Color.BLACK, Color.WHITE);

        // With skip shown and the progress button on, the user can leave from any slide or move
        // through with next and done.
        showSkipButton(true);
        setProgressButtonEnabled(true);

    }


    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        Intent intent = new Intent(this,LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        Intent intent = new Intent(this,LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }


}
