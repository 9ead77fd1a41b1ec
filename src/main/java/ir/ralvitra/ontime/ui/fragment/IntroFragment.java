/*
 * Builds a fragment whose whole view is one ImageView; the drawable id goes through the arguments
 * bundle, which the framework keeps when it recreates the fragment.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * One intro slide: the image passed to newInstance, centred on the screen.
 */
public class IntroFragment extends Fragment {

    private static final String ARG_DRAWABLE = "drawable";

    /**
     * Create slides only here: onCreateView reads the id from the arguments, which a plain
     * constructor leaves unset.
     */
    public static IntroFragment newInstance(int drawableId) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DRAWABLE, drawableId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getContext());
        // CENTER_INSIDE shrinks a larger image to fit but never enlarges a smaller one.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(getArguments().getInt(ARG_DRAWABLE));
        return imageView;
    }
}
