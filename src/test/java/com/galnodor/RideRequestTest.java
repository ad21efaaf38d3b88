/*
 * Exercises sending a ride from the request screen: the saved ride's fields, the checks and
 * backend errors that stop a request, the CPF prompt, the pending-debt panel, the deliveries
 * hand-off and the PIN code. The tests change the client, coupon and city objects on the backend
 * through master and the preferences through app. They then press the screen's buttons and read
 * the saved ride back with ride. Shared helpers wait on dialogs, toasts and snackbars through
 * MainLooper, because these appear only after posted callbacks run.
 */
package com.galnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.galnodor.core.AppSession;
import com.galnodor.data.UserPreferences;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.models.FavoriteAddress;
import com.galnodor.models.AppConfig;
import com.galnodor.ui.deliveries.DeliveriesActivity;
import com.galnodor.ui.riderequest.ConfirmarActivity;
import com.galnodor.ui.wallet.WalletActivity;
import com.google.android.material.tabs.TabLayout;
import com.mova.pax.R;
import com.parse.ParseTestAccess;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class RideRequestTest extends ScreenTestBase {
  /** Checkout step; the ride saved with its fields, favourite, searching state, broadcast, poll. */
  @Test
  public void requestSavesTheRide() throws Exception {
    // A one-element array lets the anonymous receiver hand the broadcast ride id back to the test.
    String[] broadcast = new String[1];
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent i) {
        broadcast[0] = i.getStringExtra("rideId");
      }
    };
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("ACTION_NEW_RIDE_REQUEST"));
    openWithServices();
    click(R.id.btnContinue);
    assertTrue(visible(R.id.continueLayout));
    assertEquals("Av. Paulista, 1578", text(R.id.txtAddress));
    // The checkout button shows the price with a comma and two decimals after the ride is priced.
    assertTrue(text(R.id.btnContinue).matches("Pedir agora - R\\$ \\d+,\\d\\d"));
    ((EditText) screen.findViewById(R.id.txtComplementInput)).setText("Bloco B");
    click(R.id.btnContinue);
    String id = awaitRide();
    JSONObject r = ride(id);
    // The pointer fields' objectIds are joined with spaces and compared in one string, in the
    // order of the keys.
    assertEquals(CLIENT + " svcCarro01 procurando KKmNHsKvow vWqycUFYzp saopaulo",
        ids(r, "cliente", "servico", "status", "metodoPagamento", "bandeira", "city"));
    // The request id must be digits, then the client id, then exactly three more characters.
    assertTrue(r.getString("requestId").matches("\\d+" + CLIENT + ".{3}"));
    assertEquals("Bela Vista", r.getString("enderecoOrigem"));
    assertEquals("Moema", r.getString("enderecoDestino"));
    assertEquals("Bloco B", r.getString("complemento"));
    assertEquals(-23.5614, r.getJSONObject("localizacaoOrigem").getDouble("latitude"), 1e-6);
    // The destination is stored as an array of coordinate pairs, and index 1 of the first pair is
    // the longitude.
    assertEquals(-46.6672, r.getJSONArray("localizacaoDestino").getJSONArray(0).getDouble(1), 1e-6);
    JSONObject est = r.getJSONObject("resultEstimatedPrice");
    assertEquals(r.getDouble("distancia"), est.getDouble("distance"), 0);
    assertEquals(Double.parseDouble(r.getString("valorEstimado")), est.getDouble("price"), 0);
    assertTrue(est.getDouble("finalPrice") > 0 && est.has("flags") && r.has("tarifaDinamica"));
    // An empty otherInfos means neither another passenger nor delivery data was attached.
    assertEquals(0, r.getJSONObject("otherInfos").length());
    // A cash ride without a card, promotion or PIN must leave these optional fields out entirely.
    assertFalse(r.has("cartao") || r.has("paymentVariation") || r.has("pinCode") || r.has("cupom"));
    List<FavoriteAddress> fav = AppRoomDatabase.Companion.getInstance(app).favoriteAddressDao().all();
    assertEquals("Moema", fav.get(0).getDestinationAddress());
    assertEquals(-46.6559, fav.get(0).getOriginLng(), 1e-6);
    assertEquals("procurando", app.getPreferences().getRaceStatus());
    MainLooper.await(() -> id.equals(broadcast[0]));
    Field poll = ConfirmarActivity.class.getDeclaredField("taskRequestAceitar");
    poll.setAccessible(true);
    assertNotNull(poll.get(null));
    // The receiver is unregistered only when every assertion above passed.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  /** Request checks: no connection, card without card, card disabled by config, manual service with card. */
  @Test
  public void requestChecksStopTheRequest() throws Exception {
    openWithServices();
    rowOf("Prestador").performClick();
    click(R.id.btnContinue);
    // An agreement-priced service shows the button without a price.
    assertEquals("Pedir agora", text(R.id.btnContinue));
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo net = cm.getActiveNetworkInfo();
    // The network is removed only for this click and restored at once; the no-connection snackbar
    // is awaited afterwards.
    shadowOf(cm).setActiveNetworkInfo(null);
    click(R.id.btnContinue);
    shadowOf(cm).setActiveNetworkInfo(net);
    MainLooper.await(() -> s(R.string.confirm_request_no_connection).equals(snackbar()));
    // A card payment method with no card id produces the no-card dialog.
    pay("VD5cfPDBvE", null);
    click(R.id.btnContinue);
    expectDialog(s(R.string.activity_confirm_no_card_added));
    confirmDialog();
    AppSession.INSTANCE.setConfig(new AppConfig(true));
    try {
      click(R.id.btnContinue);
      expectDialog(s(R.string.payment_method_pay_in_app));
      confirmDialog();
    } finally {
      // The config is put back in finally so later tests run with the default setting.
      AppSession.INSTANCE.setConfig(new AppConfig(false));
    }
    pay("VD5cfPDBvE", "cardVisa01");
    click(R.id.btnContinue);
    // A card on an agreement-priced service is refused with the valid-price toast, and the
    // requesting flag stays off after each refused check.
    assertEquals(s(R.string.confirm_request_valid_price), toast());
    assertFalse(app.getPreferences().isRequestingRace());
  }

  /** Account-merge dialog before the request, then the 20 s guard on a second createRace. */
  @Test
  public void mergeDialogThenTwentySecondGuard() throws Exception {
    // A taxistaId on the client is what makes the account-merge dialog appear before the request.
    master("PUT", "classes/Cliente/" + CLIENT, "{\"taxistaId\":\"drv1\"}");
    signIn();
    System.gc();
    openTrip();
    request();
    expectDialog(s(R.string.activity_confirm_has_merge_account_dialog_title));
    // While the merge dialog is open, the request has not started yet.
    assertFalse(app.getPreferences().isRequestingRace());
    confirmDialog();
    String id = awaitRide();
    assertTrue(app.getPreferences().isAccountMergeConfirmed());
    // The flag is cleared so that only the time guard can stop the second createRace.
    app.getPreferences().setRequestingRace(false);
    // 19 seconds is still inside the 20-second guard.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(19));
    call("createRace");
    // A condition that never holds idles the looper for one full second; the false return is
    // ignored on purpose.
    MainLooper.until(() -> false, 1000);
    assertEquals(s(R.string.confirm_request_wait_to_create_race), toast());
    assertFalse(app.getPreferences().isRequestingRace());
    // The refused call must not replace the current ride.
    assertEquals(id, app.getPreferences().getCurrentRaceId());
  }

  /** 209, 266, 201, 4998 and 255 from the backend each lead to their dialog or message. */
  @Test
  public void requestErrorsShowTheirDialogs() throws Exception {
    signIn();
    // An unknown client id gives the user-not-found dialog.
    app.getPreferences().setClientId("semCliente");
    fails(s(R.string.confirm_request_dialog_msg_error_user_not_find));
    master("PUT", "classes/Cliente/" + CLIENT, "{\"bloqueado\":true}");
    // The blocked-user message is followed by the support address, so both parts are matched.
    fails(s(R.string.activity_confirm_user_block_message) + "suporte@pax.test");
    // Each call to fails clears the preferences, so each step sets only the condition that
    // triggers its own error.
    app.getPreferences().setUsingCredits(true);
    fails(s(R.string.activity_ride_request_alert_wallet_no_credit_title));
    pay("VD5cfPDBvE", "cardVenc01");
    fails(s(R.string.payment_card_expired_message));
    app.getPreferences().setPromotionId("cupomValido");
    try {
      openTrip();
      // The coupon is expired after the screen opens, so the estimate accepts it but the request
      // is refused.
      master("PUT", "classes/Cupom/cupomValido", validade("2020-01-01T00:00:00.000Z"));
      request();
      MainLooper.await(() -> s(R.string.confirm_request_promotion_not_valid).equals(snackbar()));
      assertNull(app.getPreferences().getPromotionId());
    } finally {
      // The finally block puts back a future validity date for later tests.
      master("PUT", "classes/Cupom/cupomValido", validade("2030-12-31T23:59:59.000Z"));
    }
  }

  /** 303: CPF dialog; an invalid CPF -> snackbar; a valid one saved on the client. */
  @Test
  public void missingCpfIsAskedAndSaved() throws Exception {
    // An empty cpf on the client leads the request to the CPF prompt.
    master("PUT", "classes/Cliente/" + CLIENT, "{\"cpf\":\"\"}");
    openWithServices();
    click(R.id.btnContinue);
    // This value has the CPF format but not valid check digits.
    cpf("111.111.111-11");
    MainLooper.await(() -> s(R.string.main_inform_valid_cpf).equals(snackbar()));
    // 21 seconds is past the 20-second guard exercised in mergeDialogThenTwentySecondGuard.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
    cpf("11144477735");
    // The saved flag is read from the raw preferences file, since it is written asynchronously.
    MainLooper.await(() -> app.getSharedPreferences(UserPreferences.FILE, 0).getBoolean("cpfRegistered", false));
    assertEquals("11144477735", master("GET", "classes/Cliente/" + CLIENT, null).getString("cpf"));
  }

  /** 666 -> debit panel with the stored card; continue -> debt captured and the request goes on. */
  @Test
  public void pendingPaymentCapturedThenRequested() throws Exception {
    master("PUT", "classes/Cliente/" + CLIENT, "{\"pendencia\":12.5}");
    app.getPreferences().setCardId("cardVisa01");
    app.getPreferences().setCardLastDigits("4242");
    toDebitPanel();
    assertEquals("4242", text(R.id.labelCardFinalNumber));
    assertFalse(visible(R.id.noCardContainer));
    // The regex accepts "12.50" or "12,50" anywhere in the text.
    assertTrue(text(R.id.debitText).matches(".*R\\$ 12[.,]50.*"));
    click(R.id.continuar_pagamento);
    String id = awaitRide();
    // Capturing the debt sets the client's pendencia back to 0 on the backend.
    assertEquals(0, master("GET", "classes/Cliente/" + CLIENT, null).getInt("pendencia"));
    assertEquals(CLIENT, ids(ride(id), "cliente"));
  }

  /** Debt failures: no card, unknown card, card added but expired (667) -> their messages; cancel -> services. */
  @Test
  public void pendingPaymentFailuresAndCancel() throws Exception {
    master("PUT", "classes/Cliente/" + CLIENT, "{\"pendencia\":12.5}");
    toDebitPanel();
    assertTrue(visible(R.id.noCardContainer));
    // With no card, the panel shows its no-card container but hides addCardButton.
    assertFalse(visible(R.id.addCardButton));
    click(R.id.continuar_pagamento);
    assertEquals(s(R.string.activity_confirm_no_card_select_message), toast());
    app.getPreferences().setCardId("semCartao");
    // An unknown card id reaches the capture call and fails with the generic capture error.
    click(R.id.continuar_pagamento);
    MainLooper.await(() -> s(R.string.activity_confirm_capture_payment_pendent_message_error).equals(toast()));
    click(R.id.addCardBtn);
    Intent wallet = shadowOf(screen).getNextStartedActivity();
    assertEquals(WalletActivity.class.getName(), wallet.getComponent().getClassName());
    app.getPreferences().setCardId("cardVenc01");
    app.getPreferences().setCardLastDigits("5555");
    // The panel rereads the stored card after the wallet result, which is why the preferences are
    // changed first.
    shadowOf(screen).receiveResult(wallet, Activity.RESULT_OK, new Intent());
    assertEquals("5555", text(R.id.labelCardFinalNumber));
    click(R.id.continuar_pagamento);
    MainLooper.await(() -> "Cartão vencido".equals(toast()));
    click(R.id.cancelar_pagamento);
    // Cancel hides both the panel and the checkout step, and returns to the services list.
    assertFalse(visible(R.id.layout_debit) || visible(R.id.continue_layout));
    assertTrue(visible(R.id.cardServices) && visible(R.id.btnContinue));
    assertFalse(app.getPreferences().isRequestingRace());
  }

  /** Deliveries screen with its extras; cancelled -> services; its result goes into the ride. */
  @Test
  public void deliveryResultGoesIntoTheRide() throws Exception {
    signIn();
    // Without data on the client object, the screen must fetch it before opening deliveries.
    ParseTestAccess.forget(app.getClientObject()); // the screen's client is a pointer without data
    openTrip();
    MainLooper.await(() -> screen.userObject.isDataAvailable());
    TabLayout tabs = screen.findViewById(R.id.tab_layout);
    // The second tab holds the delivery services.
    tabs.getTabAt(1).select();
    Intent asked = openDeliveries();
    shadowOf(screen).receiveResult(asked, Activity.RESULT_CANCELED, null);
    // A cancelled deliveries result returns to the services step without opening checkout.
    assertTrue(visible(R.id.ServicesLayout) && !visible(R.id.continueLayout));
    assertEquals("Continuar", text(R.id.btnContinue));
    rowOf("Entrega Moto").performClick();
    asked = openDeliveries();
    // The extras are joined into one string so that a single assertion checks all of them in
    // order.
    assertEquals("Av. Paulista, 1578|Moema|Maria Silva|+5511987654321|true|10.0", asked.getStringExtra("endereco_origem")
        + "|" + asked.getStringExtra("descricao_destino") + "|" + asked.getStringExtra("nome") + "|"
        + asked.getStringExtra("telefone") + "|" + asked.getBooleanExtra("showMessage", false) + "|"
        + asked.getDoubleExtra("maximumWeight", 0));
    shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("whatToGet", "Chaves")
        .putExtra("whatToLeave", "Portaria").putExtra("namePassenger", "João").putExtra("phonePassenger", "11999990000")
        .putExtra("isSending", true).putExtra("isReceiving", false));
    // A RESULT_OK from deliveries sends the ride straight away, without another Continue.
    JSONObject r = ride(awaitRide());
    assertEquals("svcEntrega1", ids(r, "servico"));
    assertEquals("Chaves", r.getString("observacao"));
    assertEquals("Portaria", r.getString("observacaoDestino"));
    JSONObject d = r.getJSONObject("otherInfos").getJSONObject("delivery");
    assertTrue(d.getBoolean("isSending") && !d.getBoolean("isReceiving"));
    JSONObject info = d.getJSONObject("requestingInfo");
    assertEquals("João|11999990000|Chaves|Portaria", info.getString("name") + "|" + info.getString("phone") + "|"
        + info.getString("message_origin") + "|" + info.getString("message_destiny"));
  }

  /** generatePinCode(n) gives n digits; PIN setting on -> the ride carries the stored 4-digit PIN. */
  @Test
  public void pinCodeGoesWithTheRide() throws Exception {
    // Lengths 1, 4 and 9 check that generatePinCode returns exactly n digits.
    for (int n : new int[] {1, 4, 9}) assertTrue(ConfirmarActivity.generatePinCode(n).matches("\\d{" + n + "}"));
    app.getPreferences().setPinCodeEnabled(true);
    String pin = ride(requestRide()).getString("pinCode");
    assertTrue(pin.matches("\\d{4}"));
    // The PIN saved on the ride is the same one stored in the preferences file.
    assertEquals(pin, app.getSharedPreferences(UserPreferences.FILE, 0).getString("pinCode", null));
  }

  private String s(int id) {
    return app.getString(id);
  }

  /**
   * Opens the trip, sends the request and waits for the expected dialog. It then destroys the
   * activity and resets the backend client and the preferences, keeping only the client id, so the
   * next call starts fresh.
   */
  private void fails(String expected) throws Exception {
    openTrip();
    request();
    expectDialog(expected);
    assertFalse(app.getPreferences().isRequestingRace());
    controller.pause().stop().destroy();
    resetBackendClient();
    app.getPreferences().clear();
    app.getPreferences().setClientId(CLIENT);
  }

  private void toDebitPanel() throws Exception {
    openWithServices();
    request();
    MainLooper.await(() -> visible(R.id.layout_debit));
    // While the debit panel shows, the Continue button is hidden.
    assertFalse(visible(R.id.btnContinue));
  }

  private Intent openDeliveries() {
    click(R.id.btnContinue);
    // The deliveries screen must be opened for a result, since the test later replays that
    // intent's result.
    Intent i = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(DeliveriesActivity.class.getName(), i.getComponent().getClassName());
    return i;
  }

  private void cpf(String value) {
    // The earlier dialog is kept so the check below can require a new CPF dialog, not a leftover
    // one.
    Object before = dialog();
    click(R.id.btnContinue);
    expectDialog(s(R.string.confirm_request_inform_cpf));
    AlertDialog d = (AlertDialog) dialog();
    assertTrue(d != before);
    ((EditText) shadowOf(d).getView()).setText(value);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /**
   * Sets both the stored preferences and the screen's paymentMethodId field, so the next request
   * sees the method without going through the wallet.
   */
  private void pay(String method, String card) throws Exception {
    app.getPreferences().setPaymentMethodId(method);
    app.getPreferences().setCardId(card);
    set("paymentMethodId", method);
  }

  private static void expectDialog(String part) {
    // The title and message are joined with '|', so part may appear in either one.
    MainLooper.await(() -> dialog() instanceof AlertDialog && (shadowOf((AlertDialog) dialog()).getTitle() + "|"
        + shadowOf((AlertDialog) dialog()).getMessage()).contains(part));
  }

  private static String ids(JSONObject r, String... keys) throws Exception {
    StringBuilder b = new StringBuilder();
    // Each key must hold a pointer object; the objectIds are joined with single spaces.
    for (String k : keys) b.append(b.length() > 0 ? " " : "").append(r.getJSONObject(k).getString("objectId"));
    return b.toString();
  }

  private static String validade(String iso) {
    // Builds the Parse REST Date form, {"__type":"Date","iso":...}, for the coupon's validade
    // field.
    return "{\"validade\":{\"__type\":\"Date\",\"iso\":\"" + iso + "\"}}";
  }

  private View rowOf(String name) {
    View v = find(screen.getWindow().getDecorView(), R.id.res_service_name, name);
    assertNotNull(name, v);
    // The name view sits inside the row, so its parent is the clickable row.
    return (View) v.getParent();
  }

  private String snackbar() {
    // Looks for the Material snackbar text anywhere in the window; returns null when no snackbar
    // is shown.
    View v = find(screen.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, null);
    return v == null ? null : ((TextView) v).getText().toString();
  }

  /**
   * Depth-first search that returns the first view with the id whose text matches; a null text
   * matches any view with that id. When a text is given, the matching view is cast to TextView.
   */
  private static View find(View v, int id, String text) {
    if (v.getId() == id && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = find(((ViewGroup) v).getChildAt(i), id, text);
        if (f != null) return f;
      }
    }
    return null;
  }
}
