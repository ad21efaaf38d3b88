/*
 * Tests the confirm screen's search phase and how it resumes: the search chronometer and its
 * acceleration offer, the status poll, cancelling, and driver refusals. It also covers the
 * broadcasts or Intents that send the passenger on to the ride or rating screens. Each test either
 * requests a ride through the screen, or creates one with the master key and fakes the stored
 * request state before opening the screen. The driver's side is played by writing the ride's
 * status on the backend, after which the poll is run by hand. Outcomes are checked in three
 * places: the backend record, the app's preferences and the next started activity.
 */
package com.galnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.widget.Chronometer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.galnodor.data.RaceStatus;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.ride.rating.RatingActivity;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.galnodor.ui.riderequest.ConfirmarActivity;
import com.galnodor.utils.ParseKeys;
import com.mova.pax.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class SearchAndResumeTest extends ScreenTestBase {
  /**
   * Fields a re-requested ride must carry over from the old one. requestId is left out because the
   * new ride must get its own.
   */
  private static final String[] COPIED = {"enderecoOrigem", "enderecoDestino", "numeroOrigem", "bairroOrigem",
      "cidadeOrigem", "observacao", "valorEstimado", "distancia", "tarifaDinamica", "localizacaoOrigem",
      "localizacaoDestino", "metodoPagamento", "servico"};

  /** Chronometer running; after 20 s the offer accelerates the ride; after 15 min alert and status check. */
  @Test
  public void searchOffersAccelerationThenTimesOut() throws Exception {
    String id = requestRide();
    Chronometer c = get("chronometer");
    assertTrue(started(c));
    // 21 seconds is just past the 20 s mark, which brings up the acceleration offer that
    // confirmDialog then accepts.
    tick(c, 21);
    confirmDialog();
    MainLooper.await(() -> visible(R.id.accelerateSearchContainer));
    // Accepting the offer writes this flag on the backend ride itself.
    assertTrue(ride(id).getBoolean("acelerada"));
    // 900 s is the 15 min limit.
    tick(c, 900);
    // The expected message is the array entry picked by its carro key.
    assertEquals(str(R.string.confirm_request_try_again) + " | " + pick(R.array.confirm_request_try_again_message_multi, "carro"),
        awaitDialog());
    // The timeout cancels the ride as if by the passenger, then clears the stored request and
    // stops the chronometer.
    awaitStatus(id, RaceStatus.CANCELED_BY_PASSENGER);
    MainLooper.await(() -> !app.getPreferences().isRequestingRace());
    assertFalse(started(c));
    assertFalse(visible(R.id.cancel_search));
  }

  /** The poll sees a driver on the ride -> ride-in-progress screen with its id. */
  @Test
  public void pollOpensRideWhenDriverAccepts() throws Exception {
    String id = requestRide();
    driverSets(id, RaceStatus.ACCEPTED, true);
    // The task is run directly on the test thread instead of waiting for its timer.
    pollTask().run();
    assertEquals(id, next(TrafficCorrida.class).getStringExtra("idCorrida"));
    // Opening the ride also stores the accepted status.
    assertEquals(RaceStatus.ACCEPTED, app.getPreferences().getRaceStatus());
  }

  /** Cancelled by the driver -> the poll requests a new ride, the broadcast resets the search. */
  @Test
  public void driverCancelRequestsAgainOrResets() throws Exception {
    String id = requestRide();
    driverSets(id, RaceStatus.CANCELED_BY_DRIVER, true);
    // The clock is moved on 21 s before the poll runs.
    elapse(21);
    pollTask().run();
    // A new ride id in the preferences shows the re-request has been saved.
    MainLooper.await(() -> !id.equals(app.getPreferences().getCurrentRaceId()));
    String again = app.getPreferences().getCurrentRaceId();
    assertEquals(RaceStatus.SEARCHING, status(ride(again)));
    // The new ride keeps the old ride's destination.
    assertEquals(ride(id).getString("enderecoDestino"), ride(again).getString("enderecoDestino"));
    driverSets(again, RaceStatus.CANCELED_BY_DRIVER, true);
    // With the second ride also cancelled by the driver, the accepted broadcast resets the screen
    // to the services step instead of opening a ride.
    send("racingAccepted");
    MainLooper.await(() -> !app.getPreferences().isRequestingRace());
    assertEquals(RaceStatus.CANCELED_BY_DRIVER, app.getPreferences().getRaceStatus());
    assertTrue(visible(R.id.btnContinue));
    assertNull(shadowOf(screen).getNextStartedActivity());
  }

  /** Cancel, confirm -> ride cancelled by the passenger on the backend, message, services again. */
  @Test
  public void cancelSearchCancelsRide() throws Exception {
    String id = requestRide();
    confirmCancel();
    awaitStatus(id, RaceStatus.CANCELED_BY_PASSENGER);
    MainLooper.await(() -> str(R.string.confirm_request_successful_cancel).equals(toast()));
    assertFalse(visible(R.id.cancel_search));
    assertTrue(visible(R.id.btnContinue));
    assertFalse(app.getPreferences().isRequestingRace());
  }

  /** A driver already has the ride -> not cancelled, toast and ride-in-progress screen. */
  @Test
  public void cancelWithDriverOpensRide() throws Exception {
    String id = requestRide();
    driverSets(id, RaceStatus.ACCEPTED, true);
    confirmCancel();
    // Cancel is refused while a driver holds the ride: the ride screen opens and the backend
    // status stays accepted.
    assertEquals(id, next(TrafficCorrida.class).getStringExtra("idCorrida"));
    assertEquals(pick(R.array.confirm_request_cant_cancel_multi, "carro"), toast());
    assertEquals(RaceStatus.ACCEPTED, status(ride(id)));
  }

  /** Ride accepted under both names, as broadcast and as new Intent -> ride-in-progress screen. */
  @Test
  public void acceptedByBroadcastAndNewIntent() throws Exception {
    // Created with the master key, so the driver can be set before the passenger signs in.
    String id = newRide();
    driverSets(id, RaceStatus.ACCEPTED, true);
    signIn();
    // Two action names times two ways of delivery gives four rounds, each on a fresh screen that
    // is destroyed at the end of its round.
    for (String action : new String[] {"racingAccepted", ParseKeys.ACTION_RIDE_ACCEPTED}) {
      for (boolean asIntent : new boolean[] {false, true}) {
        resume(id);
        // newIntent delivers the action to the running screen as a new Intent rather than as a
        // broadcast.
        if (asIntent) controller.newIntent(ConfirmarActivity.createIntent(app, action));
        else send(action);
        // The action is the assertion message, naming the round that failed.
        assertEquals(action, id, next(TrafficCorrida.class).getStringExtra("idCorrida"));
        controller.destroy();
      }
    }
  }

  /** A meeting request opens the ride only when the preferences hold one. */
  @Test
  public void meetingRequestOpensRide() throws Exception {
    String id = newRide();
    signIn();
    resume(id);
    // The meeting flag is still false here, so the request is ignored.
    send(ParseKeys.ACTION_MEETING_REQUEST);
    assertNull(shadowOf(screen).getNextStartedActivity());
    app.getPreferences().setMeetingRequest(true);
    send(ParseKeys.ACTION_MEETING_REQUEST);
    assertEquals(id, next(TrafficCorrida.class).getStringExtra("idCorrida"));
  }

  /** Payment, service or no drivers refused -> its dialog and back to the confirm step. */
  @Test
  public void refusalsReturnToConfirmStep() throws Exception {
    // Each case is the broadcast action and the message it must show; the third case passes " " as
    // its format argument.
    String[][] cases = {{"doesNotAcceptPaymentMethod", str(R.string.activity_ride_request_not_started_payment_message, "Dinheiro")},
        {"doesNotAcceptService", str(R.string.activity_ride_request_not_started_service_message, "Carro")},
        {"hasNoDrivers", str(R.string.activity_ride_request_not_started_has_no_drivers, " ")}};
    String id = requestRide();
    for (String[] c : cases) {
      // A refusal ends the search, so every case after the first needs a new request. The
      // reference check skips only the first row.
      if (c != cases[0]) {
        elapse(21);
        click(R.id.btnContinue);
        MainLooper.await(() -> visible(R.id.cancel_search));
        // The old id is read before the assignment. This checks that each request made a new ride
        // and keeps the new id for the next round.
        assertNotEquals(id, id = app.getPreferences().getCurrentRaceId());
      }
      send(c[0]);
      assertEquals(c[0], "Corrida não iniciada | " + c[1], awaitDialog());
      assertFalse(visible(R.id.cancel_search));
      assertTrue(visible(R.id.btnContinue));
      assertFalse(app.getPreferences().isRequestingRace());
      // A refusal also drops the static poll task.
      assertNull(pollTask());
      // Closing the dialog keeps the next case's wait from seeing this one.
      confirmDialog();
    }
  }

  /** Stored CREATING status -> a ride of today searching resumes polling; no ride -> main screen. */
  @Test
  public void creatingStatusChecksLastRide() throws Exception {
    // Robolectric's clock is set to real time so the screen's same-day check against the ride's
    // creation time matches the backend's.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    String id = newRide();
    signIn();
    app.getPreferences().setRaceStatus(RaceStatus.CREATING);
    open(trip());
    // The stored CREATING status makes the screen look up the client's last ride and poll it.
    MainLooper.await(() -> pollTask() != null);
    assertTrue(visible(R.id.cancel_search));
    assertEquals(id, this.<ParseObject>get("currentRace").getObjectId());
    controller.destroy();
    // This client id has no rides created for it in these tests, so there is no last ride and the
    // screen goes to the main screen and clears the status.
    app.getPreferences().setClientId("semCorridas");
    app.getPreferences().setRaceStatus(RaceStatus.CREATING);
    open(trip());
    next(MainActivity.class);
    assertEquals(RaceStatus.NONE, app.getPreferences().getRaceStatus());
  }

  /** A stored request, or an Intent with EXTRA_IS_REQUESTING, resumes polling the stored ride. */
  @Test
  public void storedRequestResumesPolling() throws Exception {
    String id = newRide();
    signIn();
    resume(id);
    assertTrue(visible(R.id.cancel_search));
    assertNotNull(pollTask());
    controller.destroy();
    // The stored flag is cleared so that only the extra can trigger the resume.
    app.getPreferences().setRequestingRace(false);
    open(trip().putExtra(ParseKeys.EXTRA_IS_REQUESTING, true));
    assertTrue(visible(R.id.cancel_search));
    // The poll started from the extra still polls the stored ride id.
    driverSets(id, RaceStatus.ACCEPTED, true);
    pollTask().run();
    assertEquals(id, next(TrafficCorrida.class).getStringExtra("idCorrida"));
  }

  /** A ride in the "race" extra is requested again as a new ride with the old one's fields. */
  @Test
  public void raceExtraRequestsSameRideAgain() throws Exception {
    String id = newRide();
    signIn();
    // get is the blocking query, so it runs on a background thread; the fetched object is then
    // passed as a Parcelable extra.
    ParseObject old = MainLooper.onBackgroundThread(() -> ParseQuery.getQuery("Corrida").get(id));
    open(new Intent(app, ConfirmarActivity.class).putExtra("race", (Parcelable) old));
    MainLooper.await(() -> app.getPreferences().isRequestingRace());
    String again = app.getPreferences().getCurrentRaceId();
    assertNotEquals(id, again);
    JSONObject a = ride(id), b = ride(again);
    // Values are compared as text, so pointers and geo points are compared as their JSON.
    for (String k : COPIED) assertEquals(k, a.get(k).toString(), b.get(k).toString());
    assertEquals(RaceStatus.SEARCHING, status(b));
    assertNotEquals(a.getString("requestId"), b.getString("requestId"));
  }

  /** A meeting in progress opens the ride-in-progress screen; a finished one the rating screen. */
  @Test
  public void meetingInProgressOrFinished() throws Exception {
    String id = newRide();
    signIn();
    app.getPreferences().setMeetingRequest(true);
    app.getPreferences().setCurrentRaceId(id);
    // With a meeting flagged, DRIVER_ON_THE_WAY sends the screen straight to the ride screen.
    app.getPreferences().setRaceStatus(RaceStatus.DRIVER_ON_THE_WAY);
    open(trip());
    assertEquals(id, next(TrafficCorrida.class).getStringExtra("idCorrida"));
    controller.destroy();
    // FINISHED with the same stored ride opens the rating screen instead.
    app.getPreferences().setRaceStatus(RaceStatus.FINISHED);
    open(trip());
    assertEquals(id, next(RatingActivity.class).getStringExtra("idCorrida"));
  }

  /** Leaving while searching posts the searching notification; coming back clears it. */
  @Test
  public void leavingWhileSearchingNotifies() throws Exception {
    requestRide();
    // Pausing is how leaving the screen is played here.
    controller.pause();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification is looked up by the id it was posted under, which is the icon's resource
    // id.
    Notification n = shadowOf(nm).getNotification(R.drawable.ic_notification);
    assertEquals("default", n.getChannelId());
    controller.resume();
    // Resuming the screen cancels that notification.
    assertNull(shadowOf(nm).getNotification(R.drawable.ic_notification));
  }

  private String newRide() throws Exception {
    // Creates a searching ride for the seeded client with every COPIED field filled, and returns
    // the objectId from the POST response. requestId is fixed so a re-request can be seen to
    // change it.
    return master("POST", "classes/Corrida", "{\"cliente\":{\"__type\":\"Pointer\",\"className\":\"Cliente\","
        + "\"objectId\":\"" + CLIENT + "\"},\"status\":{\"__type\":\"Pointer\",\"className\":\"StatusCorrida\","
        + "\"objectId\":\"procurando\"},\"servico\":{\"__type\":\"Pointer\",\"className\":\"Servicos\",\"objectId\":"
        + "\"svcCarro01\"},\"metodoPagamento\":{\"__type\":\"Pointer\",\"className\":\"MetodoPagamento\",\"objectId\":"
        + "\"KKmNHsKvow\"},\"enderecoOrigem\":\"Av. Paulista, 1578\",\"enderecoDestino\":\"Av. Ibirapuera, 3103\","
        + "\"numeroOrigem\":\"1578\",\"bairroOrigem\":\"Bela Vista\",\"cidadeOrigem\":\"São Paulo\",\"observacao\":"
        + "\"Portão 2\",\"valorEstimado\":\"21.5\",\"distancia\":5230.5,\"tarifaDinamica\":1.2,\"localizacaoOrigem\":"
        + "{\"__type\":\"GeoPoint\",\"latitude\":-23.5614,\"longitude\":-46.6559},\"localizacaoDestino\":"
        + "[[-23.61,-46.6672]],\"requestId\":\"antigo\"}").getString("objectId");
  }

  /**
   * Fakes what a running search leaves behind, the flag and the ride id, then opens the screen on
   * them.
   */
  private void resume(String id) {
    app.getPreferences().setRequestingRace(true);
    app.getPreferences().setCurrentRaceId(id);
    open(trip());
  }

  private void elapse(int seconds) {
    // Moves the shadow clock on, then lets the looper run 100 so timers and posted work see the
    // new time.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    MainLooper.until(() -> false, 100);
  }

  private void tick(Chronometer c, int seconds) throws Exception {
    // Sets the base back so the chronometer reads the given time; for example, 21 puts the base 21
    // 000 ms before now. The tick handler is then called by hand with the chronometer.
    c.setBase(SystemClock.elapsedRealtime() - seconds * 1000L);
    call("onChronometerTick", c);
    MainLooper.until(() -> false, 100);
  }

  private static boolean started(Chronometer c) throws Exception {
    // Chronometer keeps its running state in the private mStarted field.
    java.lang.reflect.Field f = Chronometer.class.getDeclaredField("mStarted");
    f.setAccessible(true);
    return f.getBoolean(c);
  }

  private void confirmCancel() {
    click(R.id.cancelButton);
    confirmDialog();
  }

  private void send(String action) {
    // Sent through the manager that was reset for this test, then 300 of looper time lets the
    // receivers act.
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
    MainLooper.until(() -> false, 300);
  }

  private Intent next(Class<?> c) {
    Intent[] in = new Intent[1];
    // getNextStartedActivity removes the Intent it returns, so the result is kept in an array the
    // lambda can write to.
    MainLooper.await(() -> (in[0] = shadowOf(screen).getNextStartedActivity()) != null);
    // Checks the started activity by its class name.
    assertEquals(c.getName(), in[0].getComponent().getClassName());
    return in[0];
  }

  private static void awaitStatus(String id, String status) {
    MainLooper.await(() -> {
      try {
        // Reads the ride again on every check until its status matches. Errors become
        // AssertionError because the condition cannot throw checked exceptions.
        return status.equals(status(ride(id)));
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
  }

  private static String status(JSONObject ride) throws Exception {
    // The status is a pointer, and its objectId is the status value.
    return ride.getJSONObject("status").getString("objectId");
  }

  private String str(int res, Object... args) {
    return app.getString(res, args);
  }

  private String pick(int array, String key) {
    // Entries are stored as "key|text". For "carro" the text after the bar is returned, starting
    // at index 6; no match gives null.
    for (String s : app.getResources().getStringArray(array)) if (s.startsWith(key + "|")) return s.substring(key.length() + 1);
    return null;
  }
}
