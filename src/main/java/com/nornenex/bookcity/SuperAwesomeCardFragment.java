/*
 * Builds a placeholder card page that shows the text "CARD n", where n is the one-based position
 * it was created with. newInstance puts the position in the argument bundle, onCreate reads it
 * back, and onCreateView builds a full-size FrameLayout holding one centered TextView inset by an
 * 8dp margin on every side.
 */
package com.nornenex.bookcity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SuperAwesomeCardFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    private int position;

    /**
     * The position goes through the argument bundle rather than a constructor, so it is restored
     * when the framework recreates the fragment.
     */
    public static SuperAwesomeCardFragment newInstance(int position) {
        SuperAwesomeCardFragment f = new SuperAwesomeCardFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the fragment having been built by newInstance, which is what sets the
        // arguments.
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(params);

        // 8dp translate to px
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());

        TextView v = new TextView(getActivity());
        // At a display density of 2.0 the 8dp margin becomes 16px, so the text is inset 16px on
        // each side.
        params.setMargins(margin, margin, margin, margin);
        v.setLayoutParams(params);
        v.setLayoutParams(params);
        v.setGravity(Gravity.CENTER);
        // Positions are zero-based, so position 0 shows "CARD 1".
        v.setText("CARD " + (position+1));

        fl.addView(v);

        return fl;
    }
}
