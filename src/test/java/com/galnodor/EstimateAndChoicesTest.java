/*
 * Drives the ride-request screen under Robolectric, covering the estimate, choosing a service, the
 * passenger sheet, the payment method, recreation and the back button. Each test opens the screen
 * through the base class helpers, then acts on real views and on screen fields read by name. After
 * each action it settles the paused main looper so posted callbacks and backend results arrive
 * before the assertions. Tests that change backend objects put the old value back in a finally
 * block, because the backend is shared across tests.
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
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.galnodor.data.UserPreferences;
import com.galnodor.models.Place;
import com.galnodor.models.ServiceItem;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.riderequest.ConfirmarActivity;
import com.galnodor.ui.wallet.WalletActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.maps.android.PolyUtil;
import com.mova.pax.R;
import com.parse.ParseObject;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class EstimateAndChoicesTest extends ScreenTestBase {
  /**
   * These are the object ids whose "ativo" flag activeServices switches on the backend.
   */
  private static final String[] SERVICES = {"svcCarro01", "svcMoto01", "svcEntrega1", "svcPrest01"};

  /** The estimate fills the tabs, the prices, distance, time and the payment label and icon. */
  @Test
  public void job1EstimateFillsTheScreen() throws Exception {
    openWithServices();
    TabLayout tabs = screen.findViewById(R.id.tab_layout);
    // The four services are shown on two tabs, so tabs group services rather than listing one per
    // service.
    assertEquals(2, tabs.getTabCount());
    assertEquals("Transporte", tabs.getTabAt(0).getText());
    assertEquals("Entrega", tabs.getTabAt(1).getText());
    ServiceItem car = get("selectedService");
    assertEquals("Carro", row(0, 0, R.id.res_service_name));
    // The expected price uses pt-BR grouping and two decimals, so a final price of 1234.5 must
    // show as "R$ 1.234,50".
    assertEquals("R$ " + String.format(new Locale("pt", "BR"), "%,.2f", car.getFinalPrice()),
        row(0, 0, R.id.res_service_price));
    assertTrue(car.getFinalPrice() > 8);
    // The third row of the first page is a service priced by agreement, which shows text instead
    // of a number.
    assertEquals("A combinar", row(0, 2, R.id.res_service_price));
    assertEquals("5,5 km", text(R.id.estimatedDistance));
    // The regex accepts either decimal separator and any number of decimal digits after 13.
    assertTrue(text(R.id.estimatedTime), text(R.id.estimatedTime).matches("13[.,]\\d+ min"));
    assertTrue(visible(R.id.distanceTimeLayout));
    assertEquals("Dinheiro", text(R.id.methPayment));
    assertEquals(R.drawable.icon_money, icon());
  }

  /** No active service -> the no-services dialog, whose OK returns to the main screen. */
  @Test
  public void job1NoServicesDialog() throws Exception {
    try {
      activeServices(false);
      signIn();
      open(trip());
      assertTrue(awaitDialog().startsWith("Sem serviços"));
      tap(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
      assertStarted(MainActivity.class);
    } finally {
      // The services are switched back on even when an assertion fails, otherwise every later test
      // would see no services.
      activeServices(true);
    }
  }

  /** An estimate error (destination without valid coordinates) -> error dialog, default service manual. */
  @Test
  public void job1EstimateErrorFallsBackToDefaultService() throws Exception {
    signIn();
    // A NaN longitude makes the destination unusable for the estimate, which drives the error
    // path.
    open(trip().putExtra("destination", new Place("Av. Ibirapuera, 3103", "Moema", -23.61, Double.NaN)));
    TabLayout tabs = screen.findViewById(R.id.tab_layout);
    // The tabs are built asynchronously, so the test waits for them before checking the dialog
    // titles.
    MainLooper.await(() -> tabs.getTabCount() > 0);
    assertTrue(titles().contains("Estimativa indisponível"));
    assertEquals(1, tabs.getTabCount());
    ServiceItem s = get("selectedService");
    assertEquals("svcCarro01", s.getId());
    assertTrue(s.isManual());
    // An empty estimateJson object means no estimate is attached to the selected service.
    assertEquals(0, this.<JSONObject>get("estimateJson").length());
    assertEquals("A combinar", row(0, 0, R.id.res_service_price));
  }

  /** A stored expired coupon (255) -> promotion cleared, notice, estimate asked again without it. */
  @Test
  public void job1InvalidVoucherClearsPromotion() throws Exception {
    // The expired coupon id is stored before the screen opens, so the very first estimate request
    // carries it.
    app.getPreferences().setPromotionId("cupomVencido");
    openWithServices();
    assertTrue(titles().contains("Cupom inválido"));
    assertNull(app.getPreferences().getPromotionId());
    assertFalse(get("hasPromotion"));
    assertEquals("Dinheiro", text(R.id.methPayment));
  }

  /** Promotion (discounted prices, label tag), pending debt and toll notices. */
  @Test
  public void job1Notices() throws Exception {
    try {
      // This enables the toll flag on the city used by the trip; the finally block turns it back
      // off.
      master("PUT", "classes/Cidade/saopaulo", "{\"pedagio\":true}");
      master("PUT", "classes/Cliente/" + CLIENT, "{\"pendencia\":12.5}");
      app.getPreferences().setPromotionId("cupomValido");
      openWithServices();
      String t = titles();
      assertTrue(t, t.contains("Pedágio") && t.contains("Promoção disponível") && t.contains("Pendência"));
      assertTrue(get("hasToll"));
      assertEquals("Dinheiro + cupom", text(R.id.methPayment));
      ServiceItem car = get("selectedService");
      // The promotion's price is 10% off. For example, 20.00 must become 18.00, and the 0.011
      // tolerance absorbs a one-cent rounding.
      assertEquals(car.getPrice() * 0.9, car.getFinalPrice(), 0.011);
    } finally {
      master("PUT", "classes/Cidade/saopaulo", "{\"pedagio\":false}");
    }
  }

  /** A list tap selects the service and its estimate; a second tap shows its details; a page selects its first. */
  @Test
  public void job2ChooseService() throws Exception {
    openWithServices();
    // The second row of the first page is the moto service.
    View moto = page(0).getChildAt(1);
    tap(moto);
    ServiceItem s = get("selectedService");
    assertEquals("svcMoto01", s.getId());
    assertEquals(s.getFinalPrice(), this.<JSONObject>get("estimateJson").getDouble("finalPrice"), 0);
    // A first tap on a row only selects it, and no dialog may appear yet.
    assertNull(dialog());
    tap(moto);
    // A second tap on the already selected row opens its details dialog, titled "name |
    // description".
    assertTrue(awaitDialog().startsWith("Moto | Viagem de moto"));
    tap(page(0).getChildAt(2));
    // The third row is the agreement-priced service, and selecting it clears the estimate.
    assertEquals(0, this.<JSONObject>get("estimateJson").length());
    ((ViewPager2) screen.findViewById(R.id.pagerServices)).setCurrentItem(1, false);
    // setCurrentItem is called without smooth scrolling, so one settle is enough before reading
    // the selection.
    settle();
    s = get("selectedService");
    assertEquals("svcEntrega1", s.getId());
    // The delivery service's estimate carries its own return-to-origin tax of 3.5.
    assertEquals(3.5, this.<JSONObject>get("estimateJson").getDouble("returnToOriginTax"), 0);
  }

  /** The passenger sheet (countries, masks); invalid -> toast; valid -> label, and the ride carries it. */
  @Test
  public void job3ChangePassenger() throws Exception {
    openWithServices();
    click(R.id.changePassenger);
    BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
    AutoCompleteTextView country = sheet.findViewById(R.id.autoCompleteCountry);
    TextView phone = sheet.findViewById(R.id.txtPhoneInput);
    // The country list holds three entries, with Brasil preselected.
    assertEquals(3, country.getAdapter().getCount());
    assertEquals("Brasil", country.getText().toString());
    // The item click listener is called directly with null views; only the position matters.
    // Position 1 switches to a country whose mask groups nine digits as "912 345 678".
    country.getOnItemClickListener().onItemClick(null, null, 1, 0);
    phone.setText("912345678");
    assertEquals("912 345 678", phone.getText().toString());
    country.getOnItemClickListener().onItemClick(null, null, 0, 0);
    // Switching the country clears the phone, so digits typed for one mask never carry over to
    // another.
    assertEquals("", phone.getText().toString());
    phone.setText("11987654321");
    assertEquals("(11) 98765-4321", phone.getText().toString());
    sheet.findViewById(R.id.btnConfirm).performClick();
    // A valid phone with no name is still rejected, and the sheet stays open.
    assertEquals("Informe um nome e um telefone válidos.", toast());
    assertTrue(sheet.isShowing());
    ((TextView) sheet.findViewById(R.id.txtNameInput)).setText("João Souza");
    sheet.findViewById(R.id.btnConfirm).performClick();
    assertFalse(sheet.isShowing());
    assertEquals("João Souza", text(R.id.labelPassenger));
    click(R.id.btnContinue);
    // The first Continue opens the checkout step and the second one sends the request.
    click(R.id.btnContinue);
    MainLooper.await(() -> visible(R.id.cancel_search));
    JSONObject someone = ride(app.getPreferences().getCurrentRaceId()).getJSONObject("otherInfos")
        .getJSONObject("requestingSomeone");
    assertEquals("João Souza", someone.getString("name"));
    // The ride stores the phone as the country code plus the unmasked digits.
    assertEquals("+5511987654321", someone.getString("phone"));
  }

  /** The wallet opens (code 2); a change asks the estimate again; label and icon follow the method. */
  @Test
  public void job4PaymentMethod() throws Exception {
    openWithServices();
    click(R.id.linearMethodPay);
    IntentForResult wallet = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(WalletActivity.class.getName(), wallet.intent.getComponent().getClassName());
    // The wallet must be opened for a result with request code 2, because walletChose replays the
    // result against that intent.
    assertEquals(2, wallet.requestCode);
    walletChose(wallet, CARD, "cardVisa01", "visa");
    assertEquals(CARD, get("paymentMethodId"));
    assertEquals("Cartão", text(R.id.methPayment));
    assertEquals(R.drawable.icon_visa, icon());
    walletChose(wallet, CARD, "cardVenc01", "mastercard");
    assertEquals(R.drawable.icon_master, icon());
    // A card method with no card id falls back to the generic label and money icon, and shows a
    // toast.
    walletChose(wallet, CARD, null, null);
    assertEquals("Forma de pagamento", text(R.id.methPayment));
    assertEquals(R.drawable.icon_money, icon());
    assertEquals("Não encontramos seu cartão. Selecione um cartão.", toast());
    app.getPreferences().setUsingCredits(true);
    // With credits enabled, the label gains a "+ créditos" suffix after the method name.
    walletChose(wallet, "f42a780b3c", null, null);
    assertEquals("Pix + créditos", text(R.id.methPayment));
    assertEquals(R.drawable.icon_pix, icon());
  }

  /** Recreation restores services (local DB), selection, distance, time, promotion, route, voucher, debt. */
  @Test
  public void job13RecreationRestoresTheChoices() throws Exception {
    app.getPreferences().setPromotionId("cupomValido");
    signIn();
    open(trip().putExtra("voucherCode", "BEMVINDO"));
    MainLooper.await(() -> ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabCount() > 0);
    tap(page(0).getChildAt(1));
    set("polylinePoints", PolyUtil.decode(get("polyline")));
    List<LatLng> route = get("polylinePoints");
    String distance = text(R.id.estimatedDistance);
    String time = text(R.id.estimatedTime);
    debitPanel();
    String debit = text(R.id.debitText);
    // Debt of 12.5 was set on the backend by debitPanel, so the panel text must carry "R$ 12".
    assertTrue(debit.contains("R$ 12"));
    controller.recreate();
    // Recreation creates a new activity instance, so screen must be fetched again before any view
    // lookup.
    screen = controller.get();
    settle();
    assertEquals(2, ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabCount());
    // All four services are restored even though they are shown on two tabs.
    assertEquals(4, this.<List<?>>get("services").size());
    assertEquals("svcMoto01", this.<ServiceItem>get("selectedService").getId());
    assertEquals(distance, text(R.id.estimatedDistance));
    assertEquals(time, text(R.id.estimatedTime));
    assertEquals("cupomValido", this.<ParseObject>get("promotionObject").getObjectId());
    assertEquals(route, get("polylinePoints"));
    assertEquals("BEMVINDO", get("voucherCode"));
    assertTrue(visible(R.id.layout_debit));
    assertEquals(debit, text(R.id.debitText));
  }

  /** Recreated while requesting -> searching state and polling of the same ride come back. */
  @Test
  public void job13RecreationResumesTheRequest() throws Exception {
    String id = requestRide();
    controller.recreate();
    screen = controller.get();
    assertTrue(visible(R.id.cancel_search));
    assertEquals(id, this.<ParseObject>get("currentRace").getObjectId());
    // taskRequestAceitar is a static field on ConfirmarActivity, read by reflection with a null
    // receiver. A non-null value means the polling for the ride was scheduled again.
    Field task = ConfirmarActivity.class.getDeclaredField("taskRequestAceitar");
    task.setAccessible(true);
    assertNotNull(task.get(null));
  }

  /** Back steps: checkout -> services, debit panel -> services, services -> main screen. */
  @Test
  public void job14BackSteps() throws Exception {
    openWithServices();
    click(R.id.btnContinue);
    back();
    // The first Back leaves the checkout step and returns the button to its "Continuar" state.
    assertFalse(visible(R.id.continueLayout));
    assertTrue(visible(R.id.ServicesLayout));
    assertEquals("Continuar", text(R.id.btnContinue));
    debitPanel();
    back();
    assertFalse(visible(R.id.layout_debit));
    assertTrue(visible(R.id.cardServices));
    back();
    back();
    // assertStarted also checks that the screen is finishing, so the last Back must both start
    // MainActivity and close this screen.
    assertStarted(MainActivity.class);
  }

  /** Back is ignored while a ride is being requested. */
  @Test
  public void job14BackIgnoredWhileRequesting() throws Exception {
    requestRide();
    back();
    // While requesting, Back must neither finish the screen nor start another activity.
    assertFalse(screen.isFinishing());
    assertNull(shadowOf(screen).getNextStartedActivity());
    assertTrue(visible(R.id.cancel_search));
  }

  private void activeServices(boolean active) throws Exception {
    // The flag is sent as a raw JSON boolean for each id in SERVICES.
    for (String s : SERVICES) master("PUT", "classes/Servicos/" + s, "{\"ativo\":" + active + "}");
  }

  /**
   * Puts a 12.5 debt on the client and presses Continue twice to reach the debit panel. The debt
   * is not removed here.
   */
  private void debitPanel() throws Exception {
    master("PUT", "classes/Cliente/" + CLIENT, "{\"pendencia\":12.5}");
    click(R.id.btnContinue);
    click(R.id.btnContinue);
    MainLooper.await(() -> visible(R.id.layout_debit));
    // The extra settle lets the panel's posted updates finish before its text is read.
    settle();
  }

  /**
   * Writes to the preferences what the wallet would have stored, then delivers its RESULT_OK with
   * PAYMENT_CHANGE.
   */
  private void walletChose(IntentForResult wallet, String method, String card, String brand) throws Exception {
    UserPreferences p = app.getPreferences();
    p.setPaymentMethodId(method);
    p.setCardId(card);
    p.setCardBrand(brand);
    Object adapter = get("servicesAdapter");
    shadowOf(screen).receiveResult(wallet.intent, Activity.RESULT_OK, new Intent().putExtra("PAYMENT_CHANGE", true));
    // The screen rebuilds its adapter after the estimate is requested again. Waiting for a
    // different adapter instance (reference comparison) is what shows the re-estimate finished.
    MainLooper.await(() -> get0("servicesAdapter") != adapter);
  }

  /**
   * BooleanSupplier cannot throw checked exceptions, so get's exception is wrapped in an
   * AssertionError for use inside the lambda.
   */
  private Object get0(String name) {
    try {
      return get(name);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private void assertStarted(Class<?> c) {
    // Robolectric returns null when nothing was started, so a missing launch fails here with a
    // NullPointerException.
    Intent next = shadowOf(screen).getNextStartedActivity();
    assertEquals(c.getName(), next.getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }

  private void back() {
    screen.onBackPressed();
    settle();
  }

  private void tap(View v) {
    v.performClick();
    settle();
  }

  private static void settle() {
    // idleFor advances the paused looper's clock by one second and runs every task due in that
    // time, including delayed posts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private int icon() {
    // Compares by the resource id the drawable was created from, not by drawable identity.
    return shadowOf(((ImageView) screen.findViewById(R.id.iconPayment)).getDrawable()).getCreatedFromResId();
  }

  private RecyclerView page(int i) {
    ViewPager2 pager = screen.findViewById(R.id.pagerServices);
    // The pager's first child is its internal RecyclerView. Each page view is itself a
    // RecyclerView of service rows, and a page that is not laid out gives null.
    return (RecyclerView) ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(i);
  }

  private String row(int page, int row, int id) {
    return ((TextView) page(page).getChildAt(row).findViewById(id)).getText().toString();
  }

  /**
   * Collects the title of every dialog shown so far, separated by '|', so a contains check matches
   * dialogs that are already dismissed or hidden.
   */
  private static String titles() {
    StringBuilder b = new StringBuilder();
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      TextView custom = d.findViewById(R.id.dialogTitle);
      // A custom dialogTitle view takes precedence; other AlertDialogs contribute their title, and
      // any other dialog an empty string.
      b.append(custom != null ? custom.getText() : d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : "")
          .append('|');
    }
    return b.toString();
  }
}
