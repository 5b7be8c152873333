package com.weltabex.doctorapp;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list of its own and never puts the indicators
 * into the TabWidget, where the app looks for them (HomeActivity's unread mark and red dots). This
 * shadow and its TabSpec twin implement nothing, so the real TabHost runs. Named in
 * robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec {
  }
}
