/*
 * Prints what the confirm screen shows for a fixed trip instead of asserting: the service tabs,
 * the payment method, the estimated distance and time, and any alert dialog's message. Only the
 * client id is stored before the screen opens; there is no login.
 */
package com.galnodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;
import com.galnodor.models.Place;
import com.galnodor.ui.riderequest.ConfirmarActivity;
import com.google.android.material.tabs.TabLayout;
import com.mova.pax.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, playing Android's part and the main screen's, and prints
 * what the confirm screen shows. Needs the backend stand-in (stubs/parse-server/start.sh); run:
 * mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() {
    // Robolectric has created the manifest's application; the sign-in screen would store the client
    MobAppsApplication app = (MobAppsApplication) RuntimeEnvironment.getApplication();
    app.getPreferences().setClientId("cliPassag1");
    Intent trip = new Intent(app, ConfirmarActivity.class)
        .putExtra("origin", new Place("Av. Paulista, 1578", "Bela Vista, São Paulo", -23.5614, -46.6559))
        .putExtra("destination", new Place("Av. Ibirapuera, 3103", "Moema, São Paulo", -23.6100, -46.6672));
    ConfirmarActivity screen = Robolectric.buildActivity(ConfirmarActivity.class, trip).setup().get();
    TabLayout tabs = screen.findViewById(R.id.tab_layout);
    // Waits up to 15_000 for either the estimate's tabs or a dialog. A failed estimate still ends
    // the wait, and its message then gets printed.
    MainLooper.until(() -> tabs.getTabCount() > 0 || dialog() != null, 15_000);
    for (int i = 0; i < tabs.getTabCount(); i++) System.out.println("tab: " + tabs.getTabAt(i).getText());
    System.out.println("payment: " + text(screen, R.id.methPayment));
    System.out.println("distance: " + text(screen, R.id.estimatedDistance));
    System.out.println("time: " + text(screen, R.id.estimatedTime));
    Dialog d = dialog();
    // dialog() leaves progress dialogs out, and only an AlertDialog's message is printed.
    if (d instanceof AlertDialog) System.out.println("dialog: " + shadowOf((AlertDialog) d).getMessage());
  }

  private static Dialog dialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    // A dismissed dialog or a progress dialog gives null.
    return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
  }

  private static CharSequence text(ConfirmarActivity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText();
  }
}
