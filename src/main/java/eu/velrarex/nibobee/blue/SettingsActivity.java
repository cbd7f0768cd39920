/*
 * Builds its whole screen in onCreate from the preferences XML resource, after the superclass
 * call. The framework's preference widgets then load and save each value themselves.
 */
package eu.velrarex.nibobee.blue;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings activity of the NiboBee controller app.
 * 
 * It shows the preferences screen, opened from the options menu of MainActivity.
 */
public class SettingsActivity extends PreferenceActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
