package com.nornenex.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** TabHost.TabSpec as on a phone, with RealTabHost (Robolectric's shadow of it stores the indicator apart). */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
