/*
 * Static access to App.pref(); each editor() call returns a new Editor.
 */
package com.norralia.arart.utils;

import android.content.SharedPreferences;

public class Pref
{
  public static SharedPreferences pref()
  {
    return App.pref();
  }

  public static SharedPreferences.Editor editor()
  {
    return App.pref().edit();
  }
}
