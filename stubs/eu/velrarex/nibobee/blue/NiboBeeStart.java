/*
 * Runs one JUnit test without asserts. It prints the title before and after connecting, then the
 * NiboBeeView fields two seconds later, with registers set before the activity is built.
 */
package eu.velrarex.nibobee.blue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): Robolectric, the app's host here, starts MainActivity with the NIBObee
 * stand-in bonded, picks it in the device dialog, delivers the chosen Intent to the running
 * activity as Android does for a singleTop activity, lets two seconds pass and prints what the
 * robot screen shows. Run with: mvn -q test -Dtest=NiboBeeStart
 */
@RunWith(RobolectricTestRunner.class)
public class NiboBeeStart {
  @Test
  public void start() throws Exception {
    NiboBeeStandIn bee = new NiboBeeStandIn("00:11:22:33:44:55");
    bee.set(NiboBeeRobot.NSPREG_VSUPPLY, 4870);
    bee.set(NiboBeeRobot.NSPREG_SENS, 0x01);
    bee.set(NiboBeeRobot.NSPREG_ODOL, 120);
    bee.set(NiboBeeRobot.NSPREG_ODOR, 135);
    bee.set(NiboBeeRobot.NSPREG_LINEL, 40);
    bee.set(NiboBeeRobot.NSPREG_LINEC, 600);
    bee.set(NiboBeeRobot.NSPREG_LINER, 45);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    System.out.println("title: " + activity.getTitle());

    activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_connect, 0);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    System.out.println("device list: " + dialog.getListView().getAdapter().getItem(0));
    shadowOf(dialog).clickOnItem(0);
    Intent chosen = shadowOf(activity).getNextStartedActivity();
    controller.pause().newIntent(chosen).resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

    NiboBeeView view = activity.findViewById(R.id.imageView1);
    System.out.println("title: " + activity.getTitle());
    System.out.println("supply: " + String.format(view.getFormatVoltage(), view.voltage));
    System.out.println("odometry left/right: " + view.odoL + " / " + view.odoR);
    System.out.println("line sensors left/centre/right: " + (int) view.lineL + " / "
        + (int) view.lineC + " / " + (int) view.lineR);
    System.out.println("feelers left/right: " + view.feelerL + " / " + view.feelerR);
    System.out.println("LEDs: " + view.led0 + " " + view.led1 + " " + view.led2 + " " + view.led3);
    System.out.println("motors left/right: " + view.speedL + " / " + view.speedR);
  }
}
