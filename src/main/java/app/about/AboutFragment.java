/*
 * Shows a static screen inflated from the about_fragment layout; it holds no state, takes no
 * arguments, and newInstance simply constructs it.
 */
package app.about;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallara.news.R;

public class AboutFragment extends Fragment {

    public static Fragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false leaves it to the fragment manager to add the view to the container.
        return inflater.inflate(R.layout.about_fragment, container, false);
    }
}
