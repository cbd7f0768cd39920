package eu.velrarex.nibobee.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The jobs of MainActivity as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private NiboBeeView view;

  private void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    view = (NiboBeeView) activity.findViewById(R.id.imageView1);
  }

  private void menu(int id) {
    activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
  }

  private String title() {
    return activity.getTitle().toString();
  }

  @Test
  public void startShowsRobotScreenNotConnected() {
    start();
    assertTrue(activity.getApplication() instanceof NiboBeeBlue);
    assertEquals("not connected!", title());
    assertFalse(view.connected);
    assertEquals(activity.getString(R.string.text_not_connected), view.getDisconnectedText());
    assertEquals(activity.getString(R.string.supply_text), view.getFormatVoltage());
    assertTrue(shadowOf(activity.getApplication())
        .hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
  }

  @Test
  public void settingsItemOpensSettingsActivity() {
    start();
    menu(R.id.menu_settings);
    assertEquals("Settings", ShadowToast.getTextOfLatestToast());
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    assertNotNull(settings.getPreferenceScreen());
  }
}
