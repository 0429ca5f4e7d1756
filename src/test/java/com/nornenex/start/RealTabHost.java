package com.nornenex.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run as on a phone: Robolectric's own shadow of it keeps the tabs' indicator views
 * out of the TabWidget, so a tab bar would show nothing to tap. Listed in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
