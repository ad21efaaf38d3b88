/*
 * Test base that opens the confirm screen under Robolectric and plays the sign-in screen, the main
 * screen and a driver around it. Every test runs resetBackendClient first and resetParse last.
 * These clear static state the screen keeps between instances and put the seeded client record
 * back, so tests can run in any order. Helpers reach the screen's private fields and methods by
 * reflection, wait on the main looper for conditions, and write the backend directly with the
 * master key. open stores controller and screen, and the teardown and most helpers rely on those
 * two fields.
 */
package com.galnodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.galnodor.models.Place;
import com.galnodor.ui.riderequest.ConfirmarActivity;
import com.google.android.material.tabs.TabLayout;
import com.mova.pax.R;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the outside world's parts for the confirm screen's tests: Android (Robolectric starts the
 * manifest's application and the screen from an Intent), the sign-in screen (the seeded passenger
 * logs in), the main screen (the trip in the Intent) and a driver (rides written with the master
 * key). Needs the backend stand-in running (stubs/parse-server/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
  protected static final String CLIENT = "cliPassag1";
  protected static final String CARD = "VD5cfPDBvE";
  protected MobAppsApplication app;
  protected ActivityController<ConfirmarActivity> controller;
  protected ConfirmarActivity screen;

  @Before
  public void resetBackendClient() throws Exception {
    app = (MobAppsApplication) RuntimeEnvironment.getApplication();
    // Nulling the singleton makes the next getInstance build a new manager for this test's
    // application, so a broadcast reaches only screens opened in this test.
    Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance"); // drop old screens' receivers
    broadcasts.setAccessible(true);
    broadcasts.set(null, null);
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5)); // a device is up for longer than the 20 s guard
    // Also runs before each test, so a test that failed before its teardown cannot leave a blocked
    // client behind.
    resetClient();
  }

  /** The seeded passenger in good standing, before and after each test. */
  private static void resetClient() throws Exception {
    // A PUT with the master key overwrites only these fields of the client record and leaves the
    // rest as seeded.
    master("PUT", "classes/Cliente/" + CLIENT, "{\"bloqueado\":false,\"pendencia\":0,\"saldo\":0,"
        + "\"cpf\":\"52998224725\",\"taxistaId\":\"\"}");
  }

  @After
  public void resetParse() throws Exception {
    if (screen != null) { // lets pending estimate and payment callbacks land in this test's screen
      // Waits at most 10_000 for both the services spinner and the loader dialog to be gone before
      // the screen is destroyed.
      MainLooper.until(() -> !visible(R.id.progressbarServices) && !loading(), 10_000);
      // Tests that destroy the controller themselves leave the screen destroyed, so it is not
      // destroyed a second time.
      if (!screen.isDestroyed()) controller.destroy();
    }
    // The poll task and the status timer are static on the screen's class, so they outlive the
    // instance; cancelling and nulling them keeps the next test from starting with the old poll.
    if (pollTask() != null) pollTask().cancel();
    Field task = ConfirmarActivity.class.getDeclaredField("taskRequestAceitar");
    task.setAccessible(true);
    task.set(null, null);
    Field timer = ConfirmarActivity.class.getDeclaredField("scheduleStatusRace");
    timer.setAccessible(true);
    // Cancelling the Timer also discards whatever it still has scheduled.
    if (timer.get(null) != null) ((Timer) timer.get(null)).cancel();
    timer.set(null, null);
    ParseTestAccess.reset();
    // Puts the client back after the test's own writes, such as a blocked flag or a balance.
    resetClient();
  }

  /**
   * Reads the screen's private services loader. The checked exception is wrapped so this can be
   * used inside a wait condition, and a missing dialog counts as not loading.
   */
  private boolean loading() {
    ProgressDialog d;
    try {
      d = get("servicesLoader");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    return d != null && d.isShowing();
  }

  /** The sign-in screen's part: logs the seeded passenger in and stores its client. */
  protected void signIn() throws Exception {
    // logIn is the blocking call, so it runs on a background thread rather than on the test
    // thread.
    MainLooper.onBackgroundThread(() -> ParseUser.logIn("passageiro@pax.test", "senha123"));
    // Stored after login, as the sign-in screen would do.
    app.getPreferences().setClientId(CLIENT);
    // Returns only once the client object has been fetched, so the screen opens with its data.
    MainLooper.await(() -> app.getClientObject().isDataAvailable());
  }

  /** The main screen's part: a trip of about 5 km in São Paulo. */
  protected Intent trip() {
    return new Intent(app, ConfirmarActivity.class)
        .putExtra("origin", new Place("Av. Paulista, 1578", "Bela Vista", -23.5614, -46.6559))
        .putExtra("destination", new Place("Av. Ibirapuera, 3103", "Moema", -23.6100, -46.6672));
  }

  protected ConfirmarActivity open(Intent intent) {
    // setup takes the activity through create, start and resume with this Intent.
    controller = Robolectric.buildActivity(ConfirmarActivity.class, intent).setup();
    // Kept in the fields so the teardown and the view helpers act on the latest screen.
    return screen = controller.get();
  }

  /** Signs in, opens the trip and waits for the estimate's service tabs. */
  protected ConfirmarActivity openWithServices() throws Exception {
    signIn();
    return openTrip();
  }

  /** Opens the trip and waits for the estimate's service tabs. */
  protected ConfirmarActivity openTrip() {
    open(trip());
    TabLayout tabs = screen.findViewById(R.id.tab_layout);
    // The tabs fill in only when the estimate arrives, so an empty tab layout means the estimate
    // is still pending.
    MainLooper.await(() -> tabs.getTabCount() > 0);
    return screen;
  }

  /** The request path: Continue, then the request from the checkout step, until the ride is saved. */
  protected String requestRide() throws Exception {
    openWithServices();
    request();
    return awaitRide();
  }

  /** Continue to the checkout step, then request. */
  protected void request() {
    // The same button serves both steps: the first press moves to checkout and the second sends
    // the request. Each click already lets the looper run briefly.
    click(R.id.btnContinue);
    click(R.id.btnContinue);
  }

  /** Waits for the saved ride's searching state; the ride id is stored after the requesting flag. */
  protected String awaitRide() {
    // The flag alone is not enough, so the cancel button must also be visible before the id is
    // read.
    MainLooper.await(() -> app.getPreferences().isRequestingRace() && visible(R.id.cancel_search));
    return app.getPreferences().getCurrentRaceId();
  }

  /** Waits for an AlertDialog and presses its positive button. */
  protected static void confirmDialog() {
    // dialog() ignores progress dialogs, so a loader showing at the same time does not satisfy the
    // wait.
    MainLooper.await(() -> dialog() instanceof AlertDialog);
    ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /** The screen's static status poll task, or null. */
  protected static TimerTask pollTask() {
    try {
      Field task = ConfirmarActivity.class.getDeclaredField("taskRequestAceitar");
      task.setAccessible(true);
      // The field is static, hence get(null); null means no poll is scheduled.
      return (TimerTask) task.get(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  protected void click(int id) {
    screen.findViewById(id).performClick();
    // The condition is never true, so the wait runs its whole 50 and lets work posted by the click
    // run before the caller checks the screen.
    MainLooper.until(() -> false, 50);
  }

  protected String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  protected boolean visible(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** The showing dialog, progress dialogs left out, or null. */
  protected static Dialog dialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    // Only the latest dialog is checked; a dismissed dialog or a ProgressDialog gives null.
    return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
  }

  /** Waits for an AlertDialog and returns its title and message. */
  protected static String awaitDialog() {
    MainLooper.await(() -> dialog() instanceof AlertDialog);
    AlertDialog d = (AlertDialog) dialog();
    // Title and message are joined as "title | message", the form the tests' expected strings use.
    return shadowOf(d).getTitle() + " | " + shadowOf(d).getMessage();
  }

  protected static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  @SuppressWarnings("unchecked")
  protected <T> T get(String name) throws Exception {
    // The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses the
    // value.
    return (T) field(name).get(screen);
  }

  protected void set(String name, Object value) throws Exception {
    field(name).set(screen, value);
  }

  /** Calls one of the screen's own methods by name (the ones a framework callback reaches). */
  protected Object call(String name, Object... args) throws Exception {
    // Only methods declared on the screen class itself are searched, matched by name and argument
    // count. Of two overloads with the same count, whichever getDeclaredMethods lists first is
    // called.
    for (Method m : ConfirmarActivity.class.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(screen, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private Field field(String name) throws Exception {
    // Walks from the screen class up through its superclasses, so a field is found wherever it is
    // declared and the nearest declaration wins.
    for (Class<?> c = ConfirmarActivity.class; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the base class
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** Writes or reads the backend with the master key, as a driver's app or an admin would. */
  protected static JSONObject master(String method, String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
    c.setRequestMethod(method);
    // The master-key header lets these calls write any record regardless of its access rules.
    c.setRequestProperty("X-Parse-Application-Id", "pax");
    c.setRequestProperty("X-Parse-Master-Key", "pax-master");
    c.setRequestProperty("Content-Type", "application/json");
    // A null body, as for GET, sends no request body.
    if (body != null) {
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    // getInputStream throws for error statuses, so those read the error stream instead. Either
    // body is parsed, so a failed call returns the backend's error object rather than throwing.
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** A driver's app: takes the ride (driver pointer and the given status). */
  protected static void driverSets(String rideId, String status, boolean withDriver) throws Exception {
    // Builds Parse pointer JSON: the status always, and the taxista pointer only when withDriver
    // is true. With false, the PUT leaves the ride's driver field as it was.
    master("PUT", "classes/Corrida/" + rideId, "{\"status\":{\"__type\":\"Pointer\",\"className\":"
        + "\"StatusCorrida\",\"objectId\":\"" + status + "\"}" + (withDriver ? ",\"taxista\":{\"__type\":"
        + "\"Pointer\",\"className\":\"Taxista\",\"objectId\":\"drv1\"}" : "") + "}");
  }

  protected static JSONObject ride(String rideId) throws Exception {
    // GET returns the stored ride as JSON, with each pointer as an object holding its objectId.
    return master("GET", "classes/Corrida/" + rideId, null);
  }
}
