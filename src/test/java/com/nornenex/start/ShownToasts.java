package com.nornenex.start;

import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Toast as Robolectric shows it, keeping the text each show had (the app reuses one toast). */
@Implements(Toast.class)
public class ShownToasts extends ShadowToast {

    static final List<String> texts = new ArrayList<>();

    @Implementation
    @Override
    protected void show() {
        super.show();
        texts.add(getTextOfLatestToast());
    }

    /** Forgets the toasts of an earlier test's app (NewProcess.begin, at each app's start). */
    public static void reset() {
        ShadowToast.reset();
        texts.clear();
    }
}
