/*
 * Drives the last step of asking for a ride. It asks a cloud function for a fare estimate, turns
 * the returned services into pager tabs, collects checkout details, then builds and saves a Race
 * on a background task. Once the race is saved, a static Timer polls it every 30 seconds while a
 * chronometer counts the search. Broadcasts and new intents feed the same handleIntentAction path.
 * An accepted race moves to TrafficCorrida and a finished one to RatingActivity, while failures
 * are mapped from Parse error codes to dialogs. Shared request state (requesting flag, race
 * status, current race id, selected service, promotion) lives in the app preferences, so a
 * recreated or restarted screen can resume a search that is already running.
 */
package com.galnodor.ui.riderequest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import messages.StringResolver;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.maps.android.PolyUtil;
import com.mova.pax.R;
import com.galnodor.MobAppsApplication;
import com.galnodor.core.Analytics;
import com.galnodor.core.AppSession;
import com.galnodor.core.SearchNotifier;
import com.galnodor.data.CardBrand;
import com.galnodor.data.RaceStatus;
import com.galnodor.data.SettingsStore;
import com.galnodor.data.UserPreferences;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.models.FavoriteAddress;
import com.galnodor.data.db.models.ServiceEntity;
import com.galnodor.models.AppConfig;
import com.galnodor.models.Country;
import com.galnodor.models.FlagInfo;
import com.galnodor.models.FlagPair;
import com.galnodor.models.PaymentMethod;
import com.galnodor.models.Race;
import com.galnodor.models.ServiceItem;
import com.galnodor.services.ForegroundService;
import com.galnodor.ui.adapter.ServiceSelectionListener;
import com.galnodor.ui.deliveries.DeliveriesActivity;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.ride.rating.RatingActivity;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.galnodor.ui.wallet.WalletActivity;
import com.galnodor.utils.CpfValidator;
import com.galnodor.utils.DialogBuilder;
import com.galnodor.utils.ListFormatter;
import com.galnodor.utils.ParseKeys;
import com.galnodor.utils.PhoneMaskWatcher;
import com.galnodor.utils.PhoneValidator;
import com.galnodor.utils.PriceFormatter;
import com.galnodor.utils.StringUtils;
import com.galnodor.utils.UiHelper;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import pager.ServicesPagerAdapter;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages of the services pager report taps back through onServiceSelected. Fields such as
 * originPlace, destinationPlace, currentRace, distance, time, polyline and needsNewRace are
 * inherited from the parent class and are read and written throughout this class.
 */
public class ConfirmarActivity extends BaseRideRequestActivity implements ServiceSelectionListener<ServiceItem> {

    private static final String TAG = "ConfirmarActivity";
    /**
     * Parse error code 255 is handled in two places. A failed fare estimate clears the stored
     * promotion and asks for a new estimate. A failed race save clears it and shows a snackbar.
     */
    private static final int ERROR_CODE_VOUCHER_INVALID = 255;

    /**
     * Class name and column queried together when the estimate fails, to load the one service
     * flagged default=true and offer it as a manual-priced fallback.
     */
    public static final String SERVICES_CLASS = "Servicos";
    public static final String DEFAULT_KEY = "default";
    /**
     * Keys of the fare estimate result and of estimateJson. fillServiceValues writes the same
     * names, so the race carries, under resultEstimatedPrice, the fields the estimate returned for
     * the chosen service.
     */
    private static final String KEY_FARE_PER_STOP = "farePerStop";

    private static final String KEY_DISCOUNT = "desconto";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_TIME = "time";
    private static final String KEY_PRICE = "price";
    private static final String KEY_FINAL_PRICE = "finalPrice";
    private static final String KEY_TAX = "tax";
    private static final String KEY_RETURN_TO_ORIGIN_TAX = "returnToOriginTax";
    private static final String KEY_APP_FEE = "appFee";
    private static final String KEY_FEE = "fee";
    private static final String KEY_CITY = "city";
    private static final String KEY_FLAGS = "flags";
    private static final String KEY_STOPS = "stops";
    private static final String KEY_PROMOTION = "promotion";

    /**
     * Keys read only from the estimate result, apart from KEY_PENDING and KEY_POLYLINE, which also
     * name an estimateJson field and a saved-state entry.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_IS_LIMITED_PER_DESTINATIONS = "isLimitedPerDestinations";
    private static final String KEY_HAS_TOLL = "hasToll";
    private static final String KEY_SERVICES = "services";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_POINTS_LOCATIONS = "pointsLocations";
    private static final String KEY_POLYLINE = "polyline";

    /**
     * Static, so it outlives a single activity instance. Every place that starts polling cancels
     * the previous Timer first, because a cancelled Timer cannot take new tasks and two live
     * timers would poll twice.
     */
    private static Timer scheduleStatusRace;
    /**
     * Period in milliseconds for the status poll. At 30000 ms, the first check runs 30 seconds
     * after scheduling and each later one 30 seconds after the previous.
     */
    private final int statusPollInterval = 30000;

    // ==============================================================================================
    // FIELDS
    // ==============================================================================================
    public static int walletRequestCode = 3;
    /**
     * Request codes matched in onActivityResult: 3 for the wallet opened to add a card, 4 for the
     * delivery details screen, and paymentRequestCode (2) for choosing a payment method.
     */
    public static int deliveriesRequestCode = 4;
    /**
     * Static handle to the running poll task. setupServices shows the continue button only while
     * it is null, so a non-null value marks a search in progress.
     */
    private static RaceStatusPollTask taskRequestAceitar;
    /**
     * Alphabet for generatePinCode; each pin character is one of these ten digits.
     */
    public static final String DIGITS = "0123456789";
    /**
     * A SecureRandom instance, typed as Random, shared by every call of generatePinCode.
     */
    public static Random random = new SecureRandom();

    /**
     * Click handlers built once in the constructor. They forward to private handlers, and onCreate
     * attaches them after bindViews has found the views.
     */
    private final View.OnClickListener onRequestClickListener;
    private final View.OnClickListener onChangePassengerClickListener;
    private View.OnClickListener onPaymentMethodClickListener;
    private View.OnClickListener onContinuePaymentClickListener;
    /**
     * Registered in onCreate for six in-process actions and unregistered in onDestroy. Each
     * received action goes to handleIntentAction, the same path that onNewIntent uses.
     */
    private BroadcastReceiver rideStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "broadcastReceiver:");
            String action = intent.getAction();
            ConfirmarActivity.this.handleIntentAction(action);
        }
    };
    /**
     * Bottom sheet for naming someone else as the passenger. It is kept in a field so a second tap
     * while it is showing does not open another.
     */
    private BottomSheetDialog passengerSheet;
    private Button continueButton;
    private Button backButton;
    private LinearLayout changePassengerLayout;
    private LinearLayout cancelButton;
    private LinearLayout cancelSearchLayout;
    private LinearLayout continueLayout;
    private TextView debitText;
    private LottieAnimationView newRaceAnimation;
    private Chronometer chronometer;
    private TextView paymentMethodText;
    private TextView higherPricesText;

    private SlidingUpPanelLayout slidingUpPanelLayout;
    private LinearLayoutCompat accelerateSearchContainer;
    private LinearLayoutCompat searchInfoContainer;
    private TextView searchingDriverText;
    /**
     * Id of the promotion read from preferences by restorePromotion. hasPromotion mirrors whether
     * it is non-empty, and that flag decides whether a coupon pointer goes into the estimate and
     * the race.
     */
    private String promotionId;
    /**
     * Flags of the selected service in the nested next/current form built by buildFlagsMap. It is
     * null when the service has none, and estimateJson then gets no flags entry.
     */
    private HashMap<String, HashMap<String, Integer>> flagsMap;
    private boolean hasPromotion = false;

    private LinearLayout linearMethodPay;
    private ImageView iconPayment;
    private LinearLayout checkoutLayout;
    private LinearLayout servicesLayout;

    private TextView txtAddress;
    private TextInputEditText txtComplementInput;
    private TextInputEditText txtWhatToGetInput;
    private TextInputEditText txtWhatToLeaveInput;
    private TextInputLayout txtWhatToGetLayout;
    private TextInputLayout txtWhatToLeaveLayout;
    private ProgressBar progressbarServices;
    private CardView cardServices;
    private ViewPager2 pagerServices;
    private TabLayout tabLayout;
    private TextView transportMessage;
    private TextView transportMessageTitle;
    private TextView estimatedTime;
    private TextView estimatedDistance;
    private CardView distanceTimeLayout;
    private TextView labelPassenger;

    /**
     * Pointer to the coupon, created without data by applyPromotion or taken from an earlier race.
     * fetchFareEstimate and onSaveInstanceState read its object id whenever hasPromotion is true.
     */
    private ParseObject promotionObject = null;
    private NotificationManager notificationManager;

    /**
     * Request code for WalletActivity opened as a payment method picker.
     */
    private final int paymentRequestCode = 2;
    /**
     * Time of the last createRace call on the elapsedRealtime clock; createRace refuses another
     * call within 20000 ms. Zero means no earlier call, and onPaymentCaptured resets it to zero so
     * the retry after paying a debt is not blocked.
     */
    private long lastCreateTime = 0;
    /**
     * Starting payment method id. onCreate replaces it with the one stored in preferences before
     * the first estimate, and the restore, wallet result and voucher paths change it later.
     */
    private String paymentMethodId = "KKmNHsKvow";
    private String city;
    /**
     * Estimate values of the selected service, rebuilt by fillServiceValues and emptied by
     * clearEstimate. buildRaceObject stores it on the race only for services that are not manual.
     */
    JSONObject estimateJson = new JSONObject();
    /**
     * Delivery details returned by DeliveriesActivity in onActivityResult. buildRaceObject writes
     * the notes only in deliveryMode, and the name and phone only when both are non-empty.
     */
    public String whatToGet, whatToLeave, passengerName, passengerPhone;
    /**
     * Someone else riding, filled by the passenger sheet with the phone stored as dial code plus
     * digits. It is sent under otherInfos.requestingSomeone only when both values are set.
     */
    private String someoneName, someonePhone;
    private Integer stops = 0;
    private AlertDialog searchDialog;
    /**
     * Short animation duration, read in hideFormFields. Until then it is 0, and the fades in
     * toggleServiceCard and showServiceInfo would complete at once.
     */
    private int animDuration;
    /**
     * Estimate figures of the selected service, copied by fillServiceValues; here they only feed
     * estimateJson.
     */
    private double price;
    private double finalPrice;
    private double tax;
    private double farePerStop;
    private double feeValue;
    private double discount;
    /**
     * Pending amount reported by the fare estimate, copied into estimateJson. It is separate from
     * pendingPayment, which drives the debt panel.
     */
    private double pendingValue;
    /**
     * Set after the user continues with a service of the delivery type. It makes toggleServiceCard
     * reopen the delivery form and buildRaceObject add delivery fields.
     */
    private boolean deliveryMode = false;
    /**
     * Time of the last buildRaceObject call. CreateRaceTask rebuilds the race only when this is 0
     * or more than 20000 ms old.
     */
    private long lastRaceTime = 0;
    private PhoneMaskWatcher phoneMask;
    /**
     * Set when the wallet is opened to add a card. The next setupServices keeps the continue
     * button hidden, then clears the flag.
     */
    private boolean returnedFromPaymentCard = false;
    /**
     * Delivery direction flags from DeliveriesActivity, stored under otherInfos.delivery.
     */
    public Boolean isReceiving, isSending;
    private double returnToOriginTax;
    private double appFee;
    /**
     * Set when the estimate returned a promotion; onDestroy then clears the stored promotion so it
     * does not carry over to the next request.
     */
    private boolean promotionApplied = false;
    private UserPreferences userPreferences;
    /**
     * Created at the end of onCreate. isPhoneValid uses it only for countries with custom phone
     * validation.
     */
    private CpfValidator cpfValidator;
    /**
     * Client object of the signed-in user. It comes from the stored id in onCreate or from a query
     * when no id is stored, or it is replaced by app.getClientObject when saving a CPF.
     */
    public ParseObject userObject;
    /**
     * Amount of an unpaid debt. It is parsed from the error message of code 666, saved under
     * "pendencia" across recreation, and zeroed once capturePaymentPendent succeeds.
     */
    private double pendingPayment;
    private ProgressDialog progressDialog;
    private AlertDialog paymentErrorDialog;
    private AlertDialog cardExpiredDialog;
    private MobAppsApplication app;
    private AlertDialog estimateErrorDialog = null;
    private ServicesPagerAdapter servicesAdapter;
    private ServiceItem selectedService;
    private ArrayList<ServiceItem> services;
    private StringResolver serviceMessages;
    /**
     * Message and code of the last ParseException caught in CreateRaceTask. onPostExecute switches
     * on the code, and showPendingPayment parses the message as a number.
     */
    private String errorMessage;
    private int errorCode = 0;


    /**
     * The listeners are lambdas over instance methods, so they can be built before onCreate. The
     * views they are attached to are found later in bindViews.
     */
    public ConfirmarActivity() {
        this.onRequestClickListener = v -> onRequestClick(v);
        this.onChangePassengerClickListener = v -> onChangePassengerClick(v);
        this.onPaymentMethodClickListener = v -> onPaymentMethodClick(v);
        this.onContinuePaymentClickListener = v -> onContinuePaymentClick(v);
    }

    private void restorePromotion() {
        // Reads the stored promotion id each time. An empty or missing id turns hasPromotion off
        // but leaves promotionObject as it was.
        promotionId = app.getPreferences().getPromotionId();
        if (promotionId != null && !promotionId.isEmpty()) {
            hasPromotion = true;
            applyPromotion(promotionId);
        } else {
            hasPromotion = false;
        }
    }

    private void showSearchingState() {
        // Only the first call in a search hides the back button and the service card. Later calls,
        // such as a restored search, skip this block so toggleServiceCard does not flip the card
        // back into view.
        if (newRaceAnimation.getVisibility() != View.VISIBLE) {
            backButton.setVisibility(View.GONE);
            newRaceAnimation.setVisibility(View.VISIBLE);
            toggleServiceCard();
        }
        super.setMapControlsEnabled(false);
        cancelSearchLayout.setVisibility(View.VISIBLE);
        slidingUpPanelLayout.setEnabled(true);
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        slidingUpPanelLayout.setCoveredFadeColor(UiHelper.applyAlpha(Color.GRAY, 0.4f));
        // Each call resets the chronometer base, so the 20-second and 15-minute thresholds in
        // onChronometerTick count from the latest call, not from when the race was saved.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        chronometer.setOnChronometerTickListener(m -> onChronometerTick(m));
        cancelButton.setOnClickListener(v -> onCancelSearchClick(v));
    }

    private void dismissCardExpiredDialog(DialogInterface dialog, int which) {
        // Clearing the field lets showCardExpiredDialog build a new dialog the next time code 4998
        // arrives.
        if (dialog != null) {
            dialog.dismiss();
            cardExpiredDialog = null;
        }
    }

    private void toggleSearchProgress() {
        // Flips the services progress bar and shows the pager only while the bar is hidden.
        // Because it flips rather than sets, calls must come in pairs: fetchFareEstimate flips
        // once when it sends a request and onFareEstimated flips once when the answer comes.
        if (progressbarServices != null) {
            progressbarServices.setVisibility(
                    progressbarServices.getVisibility() == View.VISIBLE
                            ? View.GONE : View.VISIBLE);
            if (progressbarServices.getVisibility() == View.VISIBLE) {
                pagerServices.setVisibility(View.GONE);
            } else {
                pagerServices.setVisibility(View.VISIBLE);
            }
        }
    }

    private Boolean isPassengerDataValid(TextInputEditText txtPhoneInput, TextInputEditText txtNameInput) {
        // Null text on either field fails at once. Otherwise the name must be non-empty and the
        // phone must pass isPhoneValid for the passenger change to be kept.
        if (txtNameInput.getText() == null || txtPhoneInput.getText() == null)
            return false;
        if (!isNameFilled(txtNameInput))
            return false;
        if (!isPhoneValid(txtPhoneInput))
            return false;
        return true;
    }

    private void dismissPaymentErrorDialog(DialogInterface dialog, int which) {
        // Clearing the field lets showPayInAppDialog build a fresh dialog next time.
        if (dialog != null) {
            dialog.dismiss();
            paymentErrorDialog = null;
        }
    }

    private String buildTransportLimitsText(Double maximumValue, Double maximumWeight,
                                                   Double maximumWidth, Double maximumHeight) {
        // Only the limits that are non-null become items, each formatted through its own string
        // resource. With only maximumValue and maximumWeight given, two items are joined and the
        // width and height lines are left out.
        ArrayList<String> items = new ArrayList<>();

        if (maximumValue != null) {
            items.add(getString(R.string.transport_max_value, maximumValue.toString()));
        }

        if (maximumWeight != null) {
            items.add(getString(R.string.transport_max_weight, maximumWeight.toString()));
        }

        if (maximumWidth != null) {
            items.add(getString(R.string.transport_max_width, maximumWidth.toString()));
        }

        if (maximumHeight != null) {
            items.add(getString(R.string.transport_max_height, maximumHeight.toString()));
        }

        return ListFormatter.INSTANCE.join(items);
    }

    private void setupPhoneMask(String format, TextInputEditText txtPhoneInput) {
        // Existing text is cleared before the mask changes, so digits typed for one country are
        // not reformatted with another country's pattern.
        if (txtPhoneInput.getText() != null) {
            txtPhoneInput.getText().clear();
        }

        // The previous watcher is removed first. Otherwise each country change would leave one
        // more mask formatting the same field.
        if (phoneMask != null) {
            txtPhoneInput.removeTextChangedListener(phoneMask);
        }

        phoneMask = new PhoneMaskWatcher(Arrays.asList(format));
        txtPhoneInput.addTextChangedListener(phoneMask);

        // The length limit equals the mask length, so a mask such as "(##) ####-####" allows at
        // most 14 characters, punctuation included.
        InputFilter[] inputFilter = {new InputFilter.LengthFilter(format.length())};
        txtPhoneInput.getText().setFilters(inputFilter);

        // The hint shows the mask with every # turned into 0, so "(##) ####-####" becomes "(00)
        // 0000-0000".
        txtPhoneInput.setHint(getString(R.string.sign_up_type_your_phone_number_hint,
                format.replace("#", "0")));
    }

    // ----------------------------------------------------------------------------------------------
    private void dismissChangePassengerSheet(
            View view
    ) {
        passengerSheet.dismiss();
    }
    // ----------------------------------------------------------------------------------------------
    private void savePassengerInfo(
            TextInputEditText txtPhoneInput,
            TextInputEditText txtNameInput,
            Country[] selectedCountry,
            View view
    ) {
        // On valid input the name is kept as typed and the phone becomes the selected country's
        // dial code followed by only the digits of the input. Invalid input keeps the sheet open
        // and shows a toast.
        if (isPassengerDataValid(txtPhoneInput, txtNameInput)) {
            someoneName = txtNameInput.getText().toString();
            someonePhone = selectedCountry[0].getDialCode()
                    + StringUtils.onlyDigits(txtPhoneInput.getText().toString());

            labelPassenger.setText(txtNameInput.getText().toString());
            this.passengerSheet.dismiss();
        } else {
            showToast(R.string.activity_change_passenger_message_error);
        }
    }
    // ----------------------------------------------------------------------------------------------
    public static String generatePinCode(int length) {
        // Builds length characters, each drawn from DIGITS, so leading zeros are kept: a length of
        // 4 always gives a 4-character string that may start with 0. A length of 0 gives an empty
        // string.
        StringBuilder result = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            int randomIndex = random.nextInt(DIGITS.length());
            result.append(DIGITS.charAt(randomIndex));
        }

        return result.toString();
    }
    // ----------------------------------------------------------------------------------------------
    public void openWallet(){
        // The payment_pendent extra opens the wallet for settling a debt. Its result comes back
        // with walletRequestCode and refreshes the card view.
        Intent intent= new Intent(this, WalletActivity.class);
        intent.putExtra("payment_pendent", true);
        returnedFromPaymentCard = true;
        startActivityForResult(intent,walletRequestCode);
    }
    // ----------------------------------------------------------------------------------------------
    public class CardViewHolder {

        /**
         * Holds the three card views of the debt panel, found in the activity layout. bindCardView
         * builds a new holder each time it runs.
         */
        final TextView cardFinalNumberLabel;
        final ImageView cardIcon;
        final CardView cardContainer;

        CardViewHolder() {
            cardFinalNumberLabel = findViewById(R.id.labelCardFinalNumber);
            cardIcon = findViewById(R.id.iconCard);
            cardContainer = findViewById(R.id.cardContainer);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void showErrorDialog(String message) {
        // Non-cancelable dialog with a single OK button that only closes it.
        new AlertDialog.Builder(ConfirmarActivity.this, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.activity_confirm_error_request_race))
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.confirm_request_ok), null)
                .create()
                .show();
    }
    // ----------------------------------------------------------------------------------------------
    private boolean validateRideRequest() {
        // Checks run in order and the first failure wins. No connection shows a snackbar, and the
        // method id that needs a stored card shows a toast when the service is manual. That method
        // id otherwise always goes to capturePendingPayment and returns false, so the request
        // continues there instead of through the caller. A visible debt panel also blocks the
        // request.
        if (!UiHelper.isConnected(ConfirmarActivity.this)) {
            UiHelper.showSnackbar(ConfirmarActivity.this, getString(R.string.confirm_request_no_connection), ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap), ContextCompat.getColor(getBaseContext(), R.color.black));
            return false;
        }

        if (paymentMethodId.equals("VD5cfPDBvE")) {
            if (selectedService.isManual()) {
                Toast.makeText(getBaseContext(), getString(R.string.confirm_request_valid_price), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // capturePendingPayment either charges the debt first or goes straight on to
        // checkAccountMergeAndRequest. Returning false keeps the caller from requesting a second
        // time.
        if (this.paymentMethodId.equals("VD5cfPDBvE")) {
            capturePendingPayment();
            return false;
        }

        // continue_layout is made visible by showPendingPayment, so a request is refused while the
        // debt panel is up.
        if (this.findViewById(R.id.continue_layout).getVisibility() == View.VISIBLE) {
            Toast.makeText(getBaseContext(), getString(R.string.activity_confirm_request_ride_in_progress_message), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }
    // ----------------------------------------------------------------------------------------------
    private void buildRaceObject() throws ParseException {
        // Builds a fresh Race in currentRace from the screen's state; CreateRaceTask calls it on
        // its background thread before the save. It throws ParseException 1001 when the origin has
        // no usable coordinates and 1010 when the card method is chosen with no stored card. Those
        // codes reach the same switch in onPostExecute as server errors.
        Log.d(TAG, "createRace:");
        // Stamped before anything can throw, so even a failed build starts the 20-second window in
        // which CreateRaceTask reuses currentRace instead of building again.
        lastRaceTime = SystemClock.elapsedRealtime();
        currentRace = new Race();
        JSONObject otherInfos = new JSONObject();
        JSONObject delivery = new JSONObject();
        JSONObject message = new JSONObject();
        // Falls back to a pointer built from the stored client id when the client lookup started
        // in onCreate has not finished.
        if (userObject == null) {
            userObject = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, app
                    .getPreferences().getClientId());
        }
        currentRace.put(ParseKeys.RACE_CLIENT, ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, userObject.getObjectId()));

        // The coupon is attached only when both the flag and the pointer are present, matching
        // what fetchFareEstimate sent.
        if (hasPromotion && promotionObject != null)
            currentRace.put(ParseKeys.RACE_COUPON, promotionObject);

        // origin
        if (originPlace.getNumber() != null)
            currentRace.put(ParseKeys.RACE_ORIGIN_NUMBER, originPlace.getNumber());

        if (originPlace.getNeighborhood() != null) {
            currentRace.put(ParseKeys.RACE_ORIGIN_NEIGHBORHOOD, originPlace.getNeighborhood());
        }
        if (originPlace.getCity() != null) {
            currentRace.put(ParseKeys.RACE_ORIGIN_CITY, originPlace.getCity());
        }

        // Delivery notes go both on the race fields and into the message object. The message
        // object reaches the race only when the passenger name and phone are set further down.
        if (deliveryMode) {
            if (this.whatToGet != null && whatToGet.length() > 0) {
                currentRace.put(ParseKeys.RACE_OBSERVATION, whatToGet);
            }
            if (this.whatToLeave != null && whatToLeave.length() > 0) {
                currentRace.put(ParseKeys.RACE_DESTINATION_OBSERVATION, whatToLeave);
            }
            try {
                delivery.put("isReceiving", isReceiving);
                delivery.put("isSending", isSending);
                message.put("message_origin", whatToGet);
                message.put("message_destiny", whatToLeave);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The complement field is read directly; an empty complement leaves the field off the
        // race.
        String complement = txtComplementInput.getText().toString();
        if (!complement.isEmpty()) {
            currentRace.put(ParseKeys.RACE_COMPLEMENT, complement);
        }

        currentRace.put(
                ParseKeys.RACE_SERVICE,
                ParseObject.createWithoutData(ParseKeys.SERVICE_CLASS, selectedService.getId())
        );

        if (originPlace.getDescription() != null)
            currentRace.put(ParseKeys.RACE_ORIGIN_ADDRESS, originPlace.getDescription());
        else if (originPlace.getAddress() != null)
            currentRace.put(ParseKeys.RACE_ORIGIN_ADDRESS, originPlace.getAddress());
        // Manual-priced services carry no estimate. For other services the price is sent only when
        // non-zero, and the whole estimateJson always goes under resultEstimatedPrice.
        if (!selectedService.isManual()) {
            if (selectedService.getPrice() != 0.0)
                currentRace.put(ParseKeys.RACE_ESTIMATED_PRICE, String.valueOf(selectedService.getPrice()));
            currentRace.put("resultEstimatedPrice", estimateJson);
        }
        if (selectedService.getFee() != null)
            currentRace.put(ParseKeys.RACE_FEE, Double.valueOf(selectedService.getFee()));

        // The city id returned by the estimate becomes a pointer to the Cidade class; an empty or
        // missing id leaves it off.
        if (this.city != null && this.city.length() > 0)
            currentRace.put("city", ParseObject.createWithoutData("Cidade",
                    this.city));
        // A distance of -1 means no estimate provided one, so it is left off.
        if (distance != -1)
            currentRace.put(ParseKeys.RACE_DISTANCE, distance);
        // destination
        if (destinationPlace.getDescription() != null && !destinationPlace.getDescription().equals(""))
            currentRace.put(ParseKeys.RACE_DESTINATION_ADDRESS, destinationPlace.getDescription());
        // stops
        if (stopsList.size() > 0)
            currentRace.put("waypoints", super.buildWaypoints(stopsList));

        // When credits are in use, the race gets a paymentVariation object with credits set to 0.
        if (app.getPreferences().isUsingCredits()) {
            try {
                JSONObject paymentVariation = new JSONObject();
                paymentVariation.put("credits", 0);
                currentRace.put("paymentVariation", paymentVariation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (someoneName != null && someonePhone != null) {
            // The alternate passenger goes under otherInfos.requestingSomeone only when both the
            // name and the phone were saved from the sheet.
            try {
                JSONObject requestingSomeoneJsonObject = new JSONObject();
                requestingSomeoneJsonObject.put("name", someoneName);
                requestingSomeoneJsonObject.put("phone", someonePhone);

                otherInfos.put("requestingSomeone", requestingSomeoneJsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Passenger name and phone from the delivery form go into message.name and message.phone,
        // then into otherInfos.delivery. That section carries isSending, isReceiving and the two
        // notes when delivery mode filled them.
        if (passengerName != null && !passengerName.equals("")
                && passengerPhone != null && !passengerPhone.equals("")) {

            try {
                message.put("name", passengerName);
                message.put("phone", passengerPhone);
                delivery.put("requestingInfo", message);
                otherInfos.put("delivery", delivery);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (hasToll) {
            try {
                otherInfos.put("hasToll", hasToll);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // otherInfos is always set, even as an empty object when none of the three sections
        // applied.
        currentRace.put("otherInfos", otherInfos);


        // origin location
        LatLng originLatLng = originPlace.getLatLng();

        // The origin location is required. A missing LatLng or a zero longitude throws 1001, which
        // onPostExecute turns into the origin-not-found dialog.
        if (originLatLng != null && originLatLng.longitude != 0 && originLatLng.longitude != 0)
            currentRace.put(ParseKeys.RACE_ORIGIN_LOCATION,
                    new ParseGeoPoint(originLatLng.latitude, originLatLng.longitude));
        else
            throw new ParseException(1001, "origin location not found");

        LatLng destLatLng = destinationPlace.getLatLng();

        // With a destination, the origin and destination pair is also saved as a favorite. The
        // destination is added as a [lat, lng] list to an array field, the shape fillRaceFromParse
        // reads back with getJSONArray(0).
        if (destLatLng != null) {
            FavoriteAddress fav = new FavoriteAddress();
            fav.setDestinationAddress(destinationPlace.getDescription());
            fav.setDestinationLat(destLatLng.latitude);
            fav.setDestinationLng(destLatLng.longitude);
            fav.setOriginAddress(originPlace.getDescription());
            fav.setOriginLat(originLatLng.latitude);
            fav.setOriginLng(originLatLng.longitude);
            super.saveFavoriteAddress(fav);
            // destination location
            currentRace.add(ParseKeys.RACE_DESTINATION_LOCATION, Arrays.asList(destLatLng.latitude, destLatLng.longitude));
        }

        // Every new race starts in the waiting status; CreateRaceTask later stores SEARCHING only
        // in local preferences.
        currentRace.put(ParseKeys.RACE_STATUS, RaceStatus.waitingStatus());

        // A stored card id is required for the method that needs a card. Any method that passes
        // this check is written as a pointer to its PaymentMethod object.
        if (app.getPreferences().getCardId() == null && paymentMethodId.equals("VD5cfPDBvE"))
            throw new ParseException(1010, "card not found");
        else {
            currentRace.put(ParseKeys.RACE_PAYMENT_METHOD, ParseObject.createWithoutData(ParseKeys.PAYMENT_METHOD_CLASS,
                    paymentMethodId));
        }

        // flag
        currentRace.put(ParseKeys.RACE_FLAG,
                ParseObject.createWithoutData(ParseKeys.FLAG_CLASS, "vWqycUFYzp"));

        // A fresh request id is stamped on every build.
        currentRace.put(ParseKeys.RACE_REQUEST_ID, generateRequestId());

        // When pin codes are enabled, a 4-digit code is generated, kept in preferences and sent
        // with the race.
        if (app.getPreferences().isPinCodeEnabled()) {
            String pinCode = generatePinCode(4);
            app.getPreferences().setPinCode(pinCode);
            currentRace.put("pinCode", pinCode);
        }
    }

    // ----------------------------------------------------------------------------------------------
    private void onCpfSaved(DialogInterface dialog, ParseException e) {
        // On success the CPF is marked as registered and the dialog closes. On failure the dialog
        // stays open behind a snackbar so the user can try again.
        if (e == null) {
            app.getPreferences().setCpfRegistered(true);
            dialog.dismiss();
        } else
            UiHelper.showSnackbar(ConfirmarActivity.this, getString(R.string.main_cant_save_cpf),
                    ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap),
                    ContextCompat.getColor(getBaseContext(), R.color.black));
    }

    // ----------------------------------------------------------------------------------------------

    private void checkLastRace() {
        // Loads the client's most recent race, newest createdAt first with a limit of one.
        // onFirstRaceLoaded then decides whether a search or a ride is already under way.
        Log.d(TAG, "verifyLastRace:");
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.RACE_CLASS);
        query.whereEqualTo(
                ParseKeys.RACE_CLIENT, ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, app.getPreferences()
                        .getClientId()));
        query.setLimit(1);
        query.orderByDescending("createdAt");
        query.getFirstInBackground((object, e) -> onFirstRaceLoaded(object, e));
    }

    private void resetRequestState() {
        // Re-enables the map controls that showSearchingState turned off, and closes the loading
        // dialog when it is showing.
        super.setMapControlsEnabled(true);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    // ----------------------------------------------------------------------------------------------

    private void onCpfEntered(EditText input, DialogInterface dialog, int which) {
        // Only the digits of the input are validated, so a masked value such as "123.456.789-09"
        // is checked as "12345678909".
        String cpf = StringUtils.onlyDigits(input.getText().toString());
        if (!CpfValidator.isValidCpf(cpf)) {
            UiHelper.showSnackbar(ConfirmarActivity.this, getString(R.string.main_inform_valid_cpf), ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap), ContextCompat.getColor(getBaseContext(), R.color.black));
        } else {
            if (userObject == null) {
                userObject = app.getClientObject();
            }
            userObject.put(ParseKeys.CLIENT_CPF, cpf);

            // Saved in the background; onCpfSaved decides whether the dialog closes.
            userObject.saveInBackground(e -> onCpfSaved(dialog, e));
        }
    }

    // ----------------------------------------------------------------------------------------------
    private void dismissLoadingDialogNow() {
        // Returns early once the activity is going away. The dismiss is posted to the UI thread
        // because CreateRaceTask calls this method from its background thread.
        if (isFinishing() || isDestroyed())
            return;

        if (progressDialog != null && progressDialog.isShowing()) {
            runOnUiThread(this::hideProgressDialog);
        }
    }
    // ----------------------------------------------------------------------------------------------
    private static void dismissDialog(DialogInterface dialog, int which) {
        // Shared handler for buttons that only close their dialog.
        dialog.dismiss();
    }
    // ----------------------------------------------------------------------------------------------
    private void fillRaceFromParse(ParseObject oldRace) {

        // Rebuilds currentRace from a race passed in the intent, copying each field that is
        // present. Origin, destination and notes are reflected back into originPlace,
        // destinationPlace and the complement field. Status, flag and request id are set anew as
        // in buildRaceObject, and handleIntents clears needsNewRace so CreateRaceTask saves this
        // copy without rebuilding it.
        currentRace = new Race();
        if (userObject == null) {
            userObject = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, app
                    .getPreferences().getClientId());
        }
        currentRace.put(ParseKeys.RACE_CLIENT, ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, userObject.getObjectId()));
        // The coupon pointer is taken as stored. A race without one leaves promotionObject null
        // and hasPromotion untouched.
        promotionObject = oldRace.getParseObject(ParseKeys.RACE_COUPON);

        if (promotionObject != null) {
            hasPromotion = true;
            currentRace.put(ParseKeys.RACE_COUPON, promotionObject);
        }

        // origin
        originPlace.setNumber(oldRace.getString(ParseKeys.RACE_ORIGIN_NUMBER));
        if (originPlace.getNumber() != null) {
            currentRace.put(ParseKeys.RACE_ORIGIN_NUMBER, originPlace.getNumber());
        }

        originPlace.setNeighborhood(oldRace.getString(ParseKeys.RACE_ORIGIN_NEIGHBORHOOD));
        if (originPlace.getNeighborhood() != null) {
            currentRace.put(ParseKeys.RACE_ORIGIN_NEIGHBORHOOD, originPlace.getNeighborhood());
        }

        originPlace.setCity(oldRace.getString(ParseKeys.RACE_ORIGIN_CITY));
        if (originPlace.getCity() != null) {
            currentRace.put(ParseKeys.RACE_ORIGIN_CITY, originPlace.getCity());
        }

        // In delivery mode the origin and destination notes are copied from their own fields.
        // Otherwise the single observation is shown in the complement field and copied.
        if (deliveryMode) {

            String whatToGet = oldRace.getString(ParseKeys.RACE_OBSERVATION);
            if (whatToGet != null) {

                currentRace.put(ParseKeys.RACE_OBSERVATION, whatToGet);
            }
            savedWhatToGet = oldRace.getString(ParseKeys.RACE_DESTINATION_OBSERVATION);
            if (savedWhatToGet != null) {

                currentRace.put(ParseKeys.RACE_DESTINATION_OBSERVATION, savedWhatToGet);
            }
        } else {
            savedWhatToGet = oldRace.getString(ParseKeys.RACE_OBSERVATION);
            if (savedWhatToGet != null && !savedWhatToGet.isEmpty()) {
                txtComplementInput.setText(savedWhatToGet);
                currentRace.put(ParseKeys.RACE_OBSERVATION, savedWhatToGet);
            }
        }

        String address = oldRace.getString(ParseKeys.RACE_ORIGIN_ADDRESS);
        if (address != null) {
            originPlace.setDescription(address);
            currentRace.put(ParseKeys.RACE_ORIGIN_ADDRESS, address);
        }
        String estimatedPrice = oldRace.getString(ParseKeys.RACE_ESTIMATED_PRICE);
        if (estimatedPrice != null) {
            currentRace.put(ParseKeys.RACE_ESTIMATED_PRICE, estimatedPrice);
        }
        // The distance is parsed from the stored number's string form. A stored -1 is kept in the
        // field but not written to the copy.
        if (oldRace.getNumber(ParseKeys.RACE_DISTANCE) != null) {
            distance = Double.valueOf(oldRace.getNumber(ParseKeys.RACE_DISTANCE).toString());

            if (distance != -1) {
                currentRace.put(ParseKeys.RACE_DISTANCE, distance);
            }
        }
        if (oldRace.getNumber(ParseKeys.RACE_FEE) != null) {
            String feeString = oldRace.getNumber(ParseKeys.RACE_FEE).toString();
            currentRace.put(ParseKeys.RACE_FEE, Double.valueOf(feeString));
        }

        destinationPlace.setDescription(oldRace.getString(ParseKeys.RACE_DESTINATION_ADDRESS));
        if (destinationPlace.getDescription() != null && !destinationPlace.getDescription().equals("")) {

            currentRace.put(ParseKeys.RACE_DESTINATION_ADDRESS, destinationPlace.getDescription());
        }
        if (oldRace.getParseGeoPoint(ParseKeys.RACE_ORIGIN_LOCATION) != null) {
            originPlace.setLatLng(new LatLng(oldRace.getParseGeoPoint(ParseKeys.RACE_ORIGIN_LOCATION).getLatitude(), oldRace.getParseGeoPoint(ParseKeys.RACE_ORIGIN_LOCATION).getLongitude()));
            currentRace.put(ParseKeys.RACE_ORIGIN_LOCATION, oldRace.getParseGeoPoint(ParseKeys.RACE_ORIGIN_LOCATION));
        }
        if (oldRace.getJSONArray(ParseKeys.RACE_DESTINATION_LOCATION) != null) {
            try {
                // The destination field is an array of [lat, lng] pairs, and only the first pair
                // is read. A malformed array is logged, and the copy goes out without a
                // destination location.
                JSONArray arr = oldRace.getJSONArray(ParseKeys.RACE_DESTINATION_LOCATION).getJSONArray(0);
                LatLng loc = new LatLng(arr.getDouble(0), arr.getDouble(1));
                destinationPlace.setLatLng(loc);
                currentRace.add(ParseKeys.RACE_DESTINATION_LOCATION, Arrays.asList(loc.latitude, loc.longitude));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ParseObject methodPay = oldRace.getParseObject(ParseKeys.RACE_PAYMENT_METHOD);
        if (methodPay != null) {
            currentRace.put(ParseKeys.RACE_PAYMENT_METHOD, methodPay);
        }

        // The service pointer is copied as it is on the old race.
        currentRace.put(ParseKeys.RACE_SERVICE, oldRace
                .getParseObject(ParseKeys.RACE_SERVICE));

        currentRace.put(ParseKeys.RACE_STATUS, RaceStatus.waitingStatus());
        currentRace.put(ParseKeys.RACE_FLAG,
                ParseObject.createWithoutData(ParseKeys.FLAG_CLASS, "vWqycUFYzp"));

        currentRace.put(ParseKeys.RACE_REQUEST_ID, generateRequestId());
    }

    // ----------------------------------------------------------------------------------------------

    private void onRaceRequestFailed(DialogInterface dialog, int which) {
        // Logs the failure event, clears notifications, logs the user out and wipes all stored
        // preferences. It is reached from the user-not-found dialog, which appears for code 209
        // and when neither a client id nor a signed-in user exists.
        if (dialog != null) {
            Analytics.Companion.logEvent("race_request_failed", new HashMap<>());

            dialog.dismiss();
            UiHelper.clearNotifications(getBaseContext());
            UiHelper.logout(getBaseContext());
            app.getPreferences().clear();
        }
    }
    // ----------------------------------------------------------------------------------------------

    private void onBackClick(View view) {
        onBackPressed();
    }
    // ----------------------------------------------------------------------------------------------
    private void dismissEstimateErrorDialog(View view) {
        // estimateErrorDialog is assigned in showEstimateError before its button can be tapped.
        estimateErrorDialog.dismiss();
    }
    // ----------------------------------------------------------------------------------------------

    private void onCancelSearchClick(View v) {

        // The parent class runs the cancel flow and reports back through onCancelSuccess or
        // onCancelDenied.
        super.confirmCancelRace();

    }
    // ----------------------------------------------------------------------------------------------
    public static Intent createIntent(
            final Context context,
            final String action
    ) {
        // NEW_TASK together with SINGLE_TOP lets callers outside an activity start this screen.
        // When the screen is already on top, the action goes to onNewIntent instead of stacking a
        // copy. A null or empty action is left unset.
        Intent intent = new Intent(context, ConfirmarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (action != null && !action.isEmpty()) {
            intent.setAction(action);
        }

        return intent;
    }
    // ----------------------------------------------------------------------------------------------
    private String generateRequestId() {
        // Concatenates the current epoch millis, the stored client id and three random characters
        // from UiHelper.randomString. Two requests from the same client in the same millisecond
        // can therefore still differ by the suffix.
        String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        String randomString = UiHelper.randomString(3);
        return timestamp + app.getPreferences().getClientId() + randomString;
    }
    // ----------------------------------------------------------------------------------------------
    private Unit showAcceleratedSearch() {
        // Kotlin callback passed to showAccelerateOption, returning null for Unit. Moving the text
        // to START makes room for the accelerate container beside it.
        Log.d(TAG, "accelerateSearchContainer Show!");
        accelerateSearchContainer.setVisibility(View.VISIBLE);
        searchingDriverText.setGravity(Gravity.START);
        searchInfoContainer.setGravity(Gravity.START);
        return null;
    }

    // ----------------------------------------------------------------------------------------------
    private void onRaceSaved(ParseException e) {
        // Marked cancelled here only once the server has saved it.
        if (e == null) {
            app.getPreferences().setRequestingRace(false);
            app.getPreferences().setRaceStatus(
                    RaceStatus.CANCELED_BY_PASSENGER);
        }
        // resumeRequest is set when the screen resumed an existing request. After the timeout
        // save, such a screen goes to main whether or not the save worked.
        if (resumeRequest) {
            goToMain();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private FlagInfo buildFlagInfo(HashMap<String, Integer> flagsFromParse) {
        // Missing "tipo" or "horario" entries default to 0, so a map holding only "tipo": 2
        // becomes FlagInfo(2, 0).
        Integer type = flagsFromParse.get("tipo");
        Integer schedule= flagsFromParse.get("horario");

        if (type == null) {
            type = 0;
        }

        if (schedule == null) {
            schedule = 0;
        }

        return new FlagInfo(type, schedule);
    }

    // ----------------------------------------------------------------------------------------------
    private void onRaceFetched(ParseObject race, ParseException e) {
        // Any later request will build a new race.
        needsNewRace = true;
        if (e == null && race != null) {
            // Reached after the 15-minute timeout. A driver on a race that is not cancelled means
            // the ride was taken after all, so the traffic screen opens. Otherwise the foreground
            // service stops and the race is saved as cancelled under an ACL for the current user,
            // with the local status updated in onRaceSaved.
            String statusId = race.getParseObject(ParseKeys.RACE_STATUS).getObjectId();
            if (race.getParseObject(ParseKeys.RACE_DRIVER) != null
                    && !statusId.equals(RaceStatus.CANCELED_BY_DRIVER)
                    && !statusId.equals(RaceStatus.CANCELED)) {

                String message = serviceMessages.pick(R.array.confirm_request_cant_cancel_multi);
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "statusID:" + statusId);

                startTrafficActivity();
            } else {
                ForegroundService.Companion.stop(ConfirmarActivity.this);
                currentRace.setACL(new ParseACL(ParseUser.getCurrentUser()));
                currentRace.put("status", RaceStatus.canceledStatus());

                currentRace.saveInBackground(saveErr -> onRaceSaved(saveErr));
            }

        }
    }
    // ----------------------------------------------------------------------------------------------
    private FlagPair buildFlagPair(HashMap<String, HashMap<String, Integer>> flagMap) {
        // Reads the "next" and "current" entries of the service flags; buildFlagsMap turns the
        // pair back into the same nested shape.
        FlagInfo next = buildFlagInfo(flagMap.get("next"));
        FlagInfo current = buildFlagInfo(flagMap.get("current"));

        return new FlagPair(next, current);
    }
    // ----------------------------------------------------------------------------------------------

    private void onChronometerTick(Chronometer mChronometer) {
        // Elapsed search time since the base set in showSearchingState.
        long timeInMillis = SystemClock.elapsedRealtime() - mChronometer.getBase();
        // After 20000 ms, when the setting allows it, the accelerate option is offered once. The
        // visibility check keeps later ticks from offering it again.
        if (timeInMillis >= 20000
                && app.getSettings().accelerateSearchEnabled
                && !isFinishing()
                && !isDestroyed()) {

            if (accelerateSearchContainer != null && accelerateSearchContainer.getVisibility() == View.GONE) {
                super.showAccelerateOption(() -> showAcceleratedSearch());
            }
        }

        // 900000 ms is 15 minutes. Every tick past it runs this block, so the search UI and timers
        // are stopped first.
        if (timeInMillis >= 900000) {
            // Timeout race
            Log.d(TAG, "timeInMillis>900000");
            cancelRaceTasks();
            toggleServiceCard();
            // Acts only when currentRace is the race stored as current. It then fetches the race
            // to decide between opening the ride and cancelling it.
            if (currentRace != null && currentRace.getObjectId()
                    .equalsIgnoreCase(
                            app.getPreferences()
                                    .getCurrentRaceId())) {

                UiHelper.showAlert(ConfirmarActivity.this,
                        getString(R.string.confirm_request_try_again),
                        serviceMessages.pick(R.array.confirm_request_try_again_message_multi));
                currentRace.fetchInBackground((obj, err) -> onRaceFetched(obj, err));
            }
        }
    }
    // ----------------------------------------------------------------------------------------------
    private HashMap<String, HashMap<String, Integer>> buildFlagsMap(FlagPair pair) {
        // Inverse of buildFlagPair: a FlagPair with next (1, 3) and current (0, 0) becomes next
        // {tipo 1, horario 3} and current {tipo 0, horario 0} for estimateJson.
        HashMap<String, Integer> next = new HashMap<>();
        next.put("tipo", pair.getNext().getType());
        next.put("horario", pair.getNext().getSchedule());

        HashMap<String, Integer> current = new HashMap<>();
        current.put("tipo", pair.getCurrent().getType());
        current.put("horario", pair.getCurrent().getSchedule());

        HashMap<String, HashMap<String, Integer>> flag = new HashMap<>();
        flag.put("next", next);
        flag.put("current", current);

        return flag;
    }
    // ----------------------------------------------------------------------------------------------
    private void onNoServicesDismiss(DialogInterface dialog, int which) {
        // Leaving the dialog also leaves the step, since nothing can be requested without
        // services.
        if (dialog != null) {
            dialog.dismiss();
            onBackPressed();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private String formatPrice(String value) {
        // Prefixes the country's currency symbol and a space: with symbol "$" and value "12.50"
        // the result is "$ 12.50".
        return this.userPreferences.getCountry().getCurrencySymbol() + " " + value;
    }

    private void showProgressDialog() {
        // Skipped once the activity is finishing. A new dialog replaces the field on each call, so
        // hideProgressDialog closes only the latest one.
        if (isFinishing() || isDestroyed()) return;

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.confirm_request_wait);
        progressDialog.setMessage(getString(R.string.confirm_request_creating_race));
        progressDialog.show();
    }

    private void hideProgressDialog() {
        progressDialog.dismiss();
    }
    // ----------------------------------------------------------------------------------------------
    private ServiceItem findServiceAt(int position, Boolean hasTransportService) {
        // Maps a tab to a service. Tab 0 takes the first transport or provider service when
        // transport exists, and any other tab takes the first delivery service. Only the first
        // match of each kind is reachable, and null comes back when none matches.
        if (position == 0 && hasTransportService) {
            return services.stream()
                    .filter(s -> isTransportService(s))
                    .findFirst().orElse(null);
        } else {
            return services.stream()
                    .filter(s -> isDeliveryService(s))
                    .findFirst().orElse(null);
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void onPaymentDialogConfirm(DialogInterface dialog, int which) {
        if (dialog != null) {
            // Handles code 201: the stored wallet balance is set to "0.0" and credits are turned
            // off before the label is refreshed without the credits wording.
            app.getPreferences().setWalletBalance("0.0");

            app.getPreferences().setUsingCredits(false);
            paymentMethodText.setText(getString(R.string.traffic_race_method_payment,
                    getString(PaymentMethod.Companion.nameResOf(paymentMethodId))));
            dialog.dismiss();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private String getTabTitle(int value, Boolean hasTransport) {

        // With transport services, tabs 0 and 1 get the two titles and any other position gets
        // null. Without them every tab gets the second title, which matches a pager that holds
        // only delivery.
        if (hasTransport) {
            if (value == 0) {
                return getString(R.string.confirma_pedido_tab_title_1);
            } else if (value == 1) {
                return getString(R.string.confirma_pedido_tab_title_2);
            } else {
                return null;
            }
        } else {
            return getString(R.string.confirma_pedido_tab_title_2);
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void openTrafficRace(ParseException e) {
        // The pin result is not checked. The traffic screen opens with the race id and
        // finishRace=false, and map resources are released before this activity finishes.
        Intent in = new Intent(ConfirmarActivity.this, TrafficCorrida.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.putExtra("idCorrida", currentRace.getObjectId());
        in.putExtra("finishRace", false);
        super.releaseMapResources();
        startActivity(in);
        finish();
    }
    // ----------------------------------------------------------------------------------------------
    private void handleIntentAction(String action) {
        Log.d(TAG, "handleIntentAction: " +action);
        // Handles the accepted, meeting request and three refusal actions; anything else,
        // including a null or empty action, is ignored.
        if (action != null && !action.isEmpty()) {
            if (action.equals("racingAccepted") || action.equals(ParseKeys.ACTION_RIDE_ACCEPTED)) {
                // A broadcast can arrive before this instance has a race, so a pointer to the
                // stored current race id is made and then fetched.
                if (currentRace == null) {
                    currentRace = (Race) ParseObject.createWithoutData(ParseKeys.RACE_CLASS,
                            app.getPreferences().getCurrentRaceId());
                }

                currentRace.fetchInBackground((obj, err) -> onRaceStatusFetched(obj, err));
            } else if (action.equals(ParseKeys.ACTION_MEETING_REQUEST)) {
                Log.d(TAG, "isMeetingRequest:" + app.getPreferences().isMeetingRequest());
                if (app.getPreferences().isMeetingRequest())
                    startTrafficActivity();
            } else if (action.equals("doesNotAcceptPaymentMethod") ||
                    action.equals("doesNotAcceptService") ||
                    action.equals("hasNoDrivers")) {
                // Each refusal picks a message resource and its argument: the selected service
                // name, the payment method name, or a single space when there are no drivers.
                String message;
                int messageCode;

                if (action.equals("doesNotAcceptService")) {
                    // chosen service can't be accepted
                    message = selectedService.getName();
                    messageCode = R.string.activity_ride_request_not_started_service_message;
                } else if (action.equals("doesNotAcceptPaymentMethod")) {
                    message = getString(PaymentMethod.Companion.nameResOf(paymentMethodId));
                    messageCode = R.string.activity_ride_request_not_started_payment_message;
                } else {
                    messageCode = R.string.activity_ride_request_not_started_has_no_drivers;
                    message = " ";
                }

                // All three refusals stop the foreground service, show the dialog and go back to
                // the confirm step so the user can change the choice and retry.
                ForegroundService.Companion.stop(ConfirmarActivity.this);

                showRaceNotStartedDialog(messageCode, message);

                returnToConfirmStep();
            }
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void onFirstRaceLoaded(ParseObject race, ParseException e) {
        Log.d(TAG, "getFirstInBackground:");
        // Only a race created today counts. An older or missing one resets the stored status to
        // NONE, clears the requesting flag and returns to main.
        if (e == null && race != null && DateUtils.isToday(race.getCreatedAt().getTime())) {
            currentRace = (Race) race;
            String status = currentRace.getParseObject(ParseKeys.RACE_STATUS).getObjectId();
            app.getPreferences().setRaceStatus(status);

            Log.d(TAG, "status:" + status);
            // Accepted, on-the-way and started races open the traffic screen, and a race still
            // SEARCHING resumes polling. Any other status leaves the screen as it is.
            if (status.equalsIgnoreCase(RaceStatus.ACCEPTED)
                    || status.equalsIgnoreCase(RaceStatus.DRIVER_ON_THE_WAY)
                    || status.equalsIgnoreCase(RaceStatus.STARTED)) {

                startTrafficActivity();
            } else if (status.equals(RaceStatus.SEARCHING)) {
                startRacePolling();
            }
        } else {
            app.getPreferences().setRaceStatus(RaceStatus.NONE);
            app.getPreferences().setRequestingRace(false);
            goToMain();
        }
    }
    // ----------------------------------------------------------------------------------------------

    private void handleIntents(Intent i) {
        Log.d(TAG, "handleIntents:");
        // A service stored by an earlier request is restored first, so the searching text uses
        // that service's messages.
        ServiceItem storedService = app.getPreferences().getSelectedService();
        if (storedService != null) {
            selectedService = storedService;
            serviceMessages = UiHelper.getServiceMessages(getBaseContext(), selectedService);
            searchingDriverText = findViewById(R.id.searching_driver);
            if (searchingDriverText != null) {
                searchingDriverText.setText(serviceMessages.pick(R.array.confirm_request_searching_drivers_hold_message_multi));
            }
        }
        // There are three entry paths. A live request not yet handled resumes polling for the
        // stored race, and an intent carrying a race repeats it. Otherwise the places come from
        // the intent and a pending voucher is applied.
        if (i.hasExtra(ParseKeys.EXTRA_IS_REQUESTING)
                && i.getBooleanExtra(ParseKeys.EXTRA_IS_REQUESTING, false)
                && !i.hasExtra(ParseKeys.EXTRA_REQUEST_HANDLED)) {
            String raceId = app.getPreferences().getCurrentRaceId();
            currentRace = (Race) ParseObject.createWithoutData(ParseKeys.RACE_CLASS, raceId);
            startRacePolling();
        } else {
            if (i.hasExtra("race")) {
                needsNewRace = false;
                fillRaceFromParse(i.getParcelableExtra("race"));
                checkAccountMergeAndRequest();
            } else {
                super.readPlacesFromIntent(i);
                applyPendingVoucher();
            }
        }

    }

    private Boolean isNameFilled(TextInputEditText txtNameInput) {
        // Only checks that the name field has text; any non-empty name passes.
        boolean valid = txtNameInput.getText() != null && !txtNameInput.getText().toString()
                .isEmpty();

        if (!valid) {
            return false;
        }

        return true;
    }

    // ----------------------------------------------------------------------------------------------

    private void checkAccountMergeAndRequest() {
        // The loading dialog for services is closed before either branch.
        if (servicesLoader != null) {
            servicesLoader.dismiss();
        }

        // A client whose taxistaId field is set and non-empty must confirm the account merge once.
        // onMergeConfirmed stores that confirmation and creates the race, so later requests skip
        // the dialog.
        if (userObject != null && userObject.containsKey("taxistaId")
                && !userObject.getString("taxistaId").isEmpty() && !app.getPreferences()
                .isAccountMergeConfirmed()) {
            new AlertDialog.Builder(ConfirmarActivity.this, R.style.AlertDialogTheme)
                    .setTitle(R.string.activity_confirm_has_merge_account_dialog_title)
                    .setMessage(R.string.activity_confirm_has_merge_account_dialog_message)
                    .setPositiveButton(R.string.master_ok, (dialog, which) -> onMergeConfirmed(dialog, which))
                    .setCancelable(false)
                    .show();
        } else {
            createRace();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void showSpecialCaseDialog() {
        new AlertDialog.Builder(ConfirmarActivity.this)
                .setTitle(R.string.confirm_request_attent)
                .setMessage(getString(R.string.confirm_request_special_case))
                .setNeutralButton(getString(R.string.confirm_request_ok),
                        (dialog, which) -> dismissDialog(dialog, which))
                .create()
                .show();
    }
    // ----------------------------------------------------------------------------------------------

    private Boolean isPhoneValid(TextInputEditText txtPhoneInput) {
        // Null text fails. For countries with custom validation, non-empty digits that pass
        // cpfValidator.isValidPhone are accepted at once. Everything else, including a failed
        // custom check, goes to PhoneValidator with the country's dial code prepended to the text
        // as typed.
        if (txtPhoneInput.getText() != null) {

            if (userPreferences.getCountry().usesCustomPhoneValidation()
                    && !StringUtils.onlyDigits(txtPhoneInput.getText().toString()).isEmpty()
                    && cpfValidator.isValidPhone(txtPhoneInput)) {
                return true;
            }

            return PhoneValidator.Companion.isValid(
                    userPreferences.getCountry().getDialCode() + txtPhoneInput.getText().toString(),
                    userPreferences.getCountry().getRegionCode());
        } else {
            return false;
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void hideFormFields() {
        // Reads the short animation time before any fade runs, then hides the checkout and both
        // delivery fields so the screen starts on the services step.
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        checkoutLayout.setVisibility(View.GONE);
        txtWhatToLeaveLayout.setVisibility(View.GONE);
        txtWhatToGetLayout.setVisibility(View.GONE);
    }
    // ----------------------------------------------------------------------------------------------
    private void capturePendingPayment() {
        // The debt is charged only when it is positive and the debt panel is visible. The cloud
        // function receives the client id and the stored card id and answers in onPaymentCaptured.
        // Without a visible debt, the request goes straight on.
        if (pendingPayment > 0 && findViewById(R.id.layout_debit).getVisibility() == View.VISIBLE) {
            // showRequestProgress posts the dialog to the UI thread, and onPaymentCaptured closes
            // it through dismissLoadingDialogNow.
            showRequestProgress();

            HashMap<String, Object> params = new HashMap<>();
            params.put("clientId", userObject.getObjectId());
            params.put("cardId", app.getPreferences().getCardId());

            ParseCloud.callFunctionInBackground("capturePaymentPendent", params,
                    (result, e) -> onPaymentCaptured(result, e));
        } else {
            checkAccountMergeAndRequest();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void setupFocusListeners() {
        // Each field shows its hint only while focused and clears it on blur.
        txtWhatToGetInput.setOnFocusChangeListener((view, isFocused) -> onWhatToGetFocus(view, isFocused));

        txtWhatToLeaveInput.setOnFocusChangeListener((view, isFocused) -> onWhatToLeaveFocus(view, isFocused));

        txtComplementInput.setOnFocusChangeListener((view, isFocused) -> onComplementFocus(view, isFocused));
    }

    // ----------------------------------------------------------------------------------------------
    private void setupServices(ArrayList<ServiceItem> serviceItems) {
        // An empty list ends here with a dialog whose OK button leaves the step.
        if (serviceItems.isEmpty()) {
            showNoServicesDialog();
            return;
        }

        // Transport or service-provider types, compared case-insensitively, decide whether the
        // adapter and the tab titles include a transport page; the delivery type decides the
        // delivery page.
        boolean hasTransportService = serviceItems
                .stream()
                .anyMatch(s -> isTransport(s)) ||
                serviceItems
                        .stream()
                        .anyMatch(s -> isTransportProvider(s));

        Boolean hasDeliveryService = serviceItems
                .stream()
                .anyMatch(s -> isDelivery(s));


        // The first service becomes the selection before any page event, so the estimate and
        // messages match what the pager shows first.
        selectedService = serviceItems.get(0);
        serviceMessages = UiHelper.getServiceMessages(getBaseContext(), serviceItems.get(0));

        if (!selectedService.isManual()) {
            fillServiceValues(selectedService);
        } else {
            clearEstimate();
        }
        services = serviceItems;
        servicesAdapter = new ServicesPagerAdapter(this);
        servicesAdapter.setServiceTypes(hasTransportService, hasDeliveryService);
        pagerServices.setAdapter(servicesAdapter);
        // The pager's own state saving is turned off; onRestoreInstanceState rebuilds the services
        // and the selection itself.
        pagerServices.setSaveEnabled(false);

        pagerServices.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);

                // After the first drag, swiping is turned off and only the tabs change pages.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING)
                    pagerServices.setUserInputEnabled(false);
            }

            @Override
            public void onPageSelected(int position) {
                // The page position maps through findServiceAt, which can return null. A null or
                // manual service empties estimateJson.
                selectedService = findServiceAt(position, hasTransportService);

                if (selectedService != null && !selectedService.isManual()) {
                    fillServiceValues(selectedService);
                } else {
                    clearEstimate();
                }
                super.onPageSelected(position);
            }
        });

        tabLayout.setVisibility(View.VISIBLE);

        new TabLayoutMediator(tabLayout, pagerServices,
                (tab, position) -> configureTab(hasTransportService, tab, position)).attach();

        // The continue button and passenger option appear only when no poll is running and the
        // wallet was not just opened for a card.
        if (taskRequestAceitar == null && !returnedFromPaymentCard) {
            continueButton.setVisibility(View.VISIBLE);
            changePassengerLayout.setVisibility(View.VISIBLE);
        }

        if (pagerServices.getAdapter() != null) {
            pagerServices.getAdapter().notifyDataSetChanged();
        }

        // The wallet flag is used up here, so it keeps the button hidden for one setupServices
        // call only.
        returnedFromPaymentCard = false;
        String raceId = app.getPreferences().getCurrentRaceId();
        // Screen tracking logs the start view only when no race id is stored, so resumed requests
        // are not logged as new starts.
        if (app.getSettings().isScreenTrackingEnabled()
                && (raceId == null || raceId.equals(""))) {
            logScreenView("RideRequestActivityStart");
        }

        if (SettingsStore.getInstance(this).showDistanceTime) {
            distanceTimeLayout.setVisibility(View.VISIBLE);
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void parseServices(ArrayList servicesList) {
        // Turns each entry of the estimate's services list into a ServiceItem and a ServiceEntity.
        // Each entry is a map holding a "service" ParseObject plus pricing values. The entities
        // are stored in the database, then the pager is built.
        ArrayList<ServiceEntity> servicesEntityList = new ArrayList<>();
        ArrayList<ServiceItem> servicesItemList = new ArrayList<>();

        for (int i = 0; i < servicesList.size(); i++) {
            ServiceItem serviceItem = new ServiceItem();

            HashMap serviceHash = (HashMap) servicesList.get(i);
            ParseObject service = (ParseObject) serviceHash.get("service");

            if (service.has("icone"))
                serviceItem.setIconUrl(service
                        .getParseFile("icone").getUrl());

            // Flags, return tax and stops are parsed inside one try. A bad value is logged and
            // skips the remaining fields of this block for that service only.
            try {
                HashMap<String, HashMap<String, Integer>> flags = (HashMap<String, HashMap<String, Integer>>) serviceHash.get("flags");
                if (flags != null) {
                    serviceItem.setFlags(buildFlagPair(flags));
                }

                Object returnToOriginTax = serviceHash.get("returnToOriginTax");
                if (returnToOriginTax != null) {
                    serviceItem.setReturnToOriginTax(Double.parseDouble(returnToOriginTax.toString()));
                }

                Object stops = serviceHash.get("stops");
                if (stops != null) {
                    serviceItem.setStops(Integer.parseInt(stops.toString()));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Decimal commas are turned into dots, so an appFee of "2,5" is stored as 2.5.
            if (serviceHash.get("appFee") != null) {
                serviceItem.setAppFee(Double.parseDouble(
                        serviceHash.get("appFee").toString().replace(",", ".")));
            }

            // Transport limits default to 0.0 and showMessage to false when the map lacks them;
            // each is parsed from its string form.
            if (service.has("objectTransport")) {

                Map transport = service.getMap("objectTransport");
                if (transport != null) {
                    Object maximumHeight = transport.get("maximumHeight");
                    if (maximumHeight == null) {
                        maximumHeight = 0.0;
                    }

                    Object maximumWeight = transport.get("maximumWeight");
                    if (maximumWeight == null) {
                        maximumWeight = 0.0;
                    }

                    Object maximumWidth = transport.get("maximumWidth");
                    if (maximumWidth == null) {
                        maximumWidth = 0.0;
                    }

                    Object maximumValue = transport.get("maximumValue");
                    if (maximumValue == null) {
                        maximumValue = 0.0;
                    }

                    Object showMessage = transport.get("showMessage");
                    if (showMessage == null) {
                        showMessage = false;
                    }

                    serviceItem.setMaxHeight(Double.parseDouble(maximumHeight.toString()));
                    serviceItem.setMaxWeight(Double.parseDouble(maximumWeight.toString()));
                    serviceItem.setMaxWidth(Double.parseDouble(maximumWidth.toString()));
                    serviceItem.setMaxValue(Double.parseDouble(maximumValue.toString()));
                    serviceItem.setShowMessage(Boolean.parseBoolean(showMessage.toString()));
                }
            }


            if (service.containsKey("iconBase64"))
                serviceItem.setIconBase64(service.getString("iconBase64"));

            // An empty mapIcon string is ignored.
            if (service.containsKey("mapIcon") &&
                    !"".equals(service.getString("mapIcon")))
                serviceItem.setMapIcon(service.getString("mapIcon"));

            if (service.containsKey("description"))
                serviceItem.setDescription(service.getString("description"));

            serviceItem.setName(service.getString("nome"));

            serviceItem.setActive(service.getBoolean("ativo"));

            // tipo is a nested map holding the service type under "tipo" and the vehicle under
            // "veiculo".
            HashMap tipo = (HashMap) service.get("tipo");
            serviceItem.setType((String) tipo.get("tipo"));

            serviceItem.setVehicle((String) tipo.get("veiculo"));

            // fare estimate
            if (serviceHash.get("fee") != null) {
                serviceItem.setFee(serviceHash.get("fee").toString());
                // A fee above 1 shows the higher-prices notice, so "1.3" shows it and "1" does
                // not. Nothing in this method hides the notice again.
                if (Double
                        .parseDouble(serviceHash.get("fee").toString()) > 1) {
                    higherPricesText.setVisibility(View.VISIBLE);
                }
            }

            // The presence of a "manual" key, whatever its value, marks a manual service and skips
            // all price fields.
            if (!serviceHash.containsKey("manual")) {

                if (serviceHash.get("finalPrice") != null) {
                    // finalPrice can arrive as an Integer or in another form, so both are
                    // converted to Double.
                    if (serviceHash.get("finalPrice") instanceof Integer) {
                        serviceItem.setFinalPrice(new Double(
                                (Integer) serviceHash.get("finalPrice")));
                    } else {
                        serviceItem.setFinalPrice(Double.valueOf(serviceHash
                                .get("finalPrice").toString()));
                    }
                }

                if (serviceHash.containsKey("tax"))
                    serviceItem.setTax(Double.valueOf(serviceHash
                            .get("tax").toString()));

                if (serviceHash.containsKey("farePerStop"))
                    serviceItem.setFarePerStop(Double.valueOf(serviceHash
                            .get("farePerStop").toString()));

                if (serviceHash.containsKey("desconto"))
                    serviceItem.setDiscount(Double.valueOf(serviceHash
                            .get("desconto").toString()));

                serviceItem.setPrice(Double.valueOf((String) serviceHash
                        .get("price")));

            } else {
                serviceItem.setManual(true);
            }

            serviceItem.setId(service.getObjectId());
            servicesItemList.add(serviceItem);

            servicesEntityList.add(serviceItem.toEntity());
        }

        // The database table is replaced with this set, which onRestoreInstanceState reloads when
        // the pager has no services.
        saveServicesToDb(servicesEntityList);

        setupServices(servicesItemList);
    }
    // ----------------------------------------------------------------------------------------------
    private boolean isCardPayment() {
        // True only for the method id that needs a card, and only when the app config disables
        // card payments. A missing config counts as not disabled.
        AppConfig appConfig = AppSession.INSTANCE.getConfig();
        boolean cardPaymentDisabled = appConfig != null ? appConfig.isCardPaymentDisabled() : false;

        return paymentMethodId.equals("VD5cfPDBvE") && cardPaymentDisabled;
    }

    // ----------------------------------------------------------------------------------------------
    private void showToast(int messageCode) {
        Toast.makeText(this, getString(messageCode), Toast.LENGTH_LONG).show();
    }

    // ----------------------------------------------------------------------------------------------
    private void showPendingPayment() {
        // Shows the debt panel for code 666. The continue button is hidden, and the error message,
        // when present, is parsed as the debt amount.
        findViewById(R.id.btnContinue).setVisibility(View.GONE);

        if (errorMessage != null)
            pendingPayment = Double.parseDouble(errorMessage);

        View btnCancel = findViewById(R.id.cancelar_pagamento);
        View btnContinue = findViewById(R.id.continuar_pagamento);

        // Both panel buttons share one listener, which tells them apart by view id.
        btnCancel.setOnClickListener(onContinuePaymentClickListener);
        btnContinue.setOnClickListener(onContinuePaymentClickListener);

        // With a stored card, the card summary is bound. Without one, the add-card button opens
        // the wallet.
        if (app.getPreferences().getCardId() != null) {
            findViewById(R.id.noCardContainer).setVisibility(View.GONE);
            findViewById(R.id.addCardButton).setVisibility(View.VISIBLE);

            bindCardView();
        } else {
            findViewById(R.id.addCardButton).setVisibility(View.GONE);
            findViewById(R.id.noCardContainer).setVisibility(View.VISIBLE);

            findViewById(R.id.addCardBtn).setOnClickListener(v -> onAddCardClick(v));
        }

        // The amount is shown with two decimals after the currency symbol, so 7.5 with "$" reads
        // "$ 7.50" inside the message.
        String pendingMessage = getString(R.string.confirm_request_pending_payment,
                formatPrice(new DecimalFormat("0.00").format(pendingPayment)));
        debitText.setText(pendingMessage);

        findViewById(R.id.continue_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.cardServices).setVisibility(View.GONE);
        findViewById(R.id.layout_debit).setVisibility(View.VISIBLE);
    }
    // ----------------------------------------------------------------------------------------------
    private void showPhoneDialog() {
        // Asks for the CPF in a numeric field masked with the country's document mask; it opens
        // for error code 303. Confirming hands the text to onCpfEntered, and the negative button
        // only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(getString(R.string.confirm_request_cpf_hint));

        alert.setMessage(getString(R.string.confirm_request_request_cpf));
        alert.setTitle(getString(R.string.confirm_request_inform_cpf));
        alert.setView(input);

        PhoneMaskWatcher watcher = new PhoneMaskWatcher(
                Collections.singletonList(userPreferences.getCountry().getDocumentMask())
        );

        input.addTextChangedListener(watcher);

        alert.setPositiveButton(getString(R.string.confirm_request_bt_confirm),
                (dialog, which) -> onCpfEntered(input, dialog, which));

        alert.setNegativeButton(getString(R.string.confirm_request_cancel_request),
                (dialog, which) -> dismissDialog(dialog, which));

        alert.show();
    }


    // ----------------------------------------------------------------------------------------------
    private void onRequestClick(View v) {
        // Two-step button. With the checkout hidden, a tap prepares the map, shows the checkout
        // and, for delivery services, opens the delivery form. With the checkout showing, a tap
        // validates and requests the race.
        if (selectedService != null) {
            // Card payments turned off in the config stop the request with the pay-in-app dialog.
            if (isCardPayment()) {
                showPayInAppDialog();
                return;
            }

            // The same card check buildRaceObject makes, done here so the user sees the dialog
            // before any task starts.
            if (app.getPreferences().getCardId() == null && paymentMethodId.equals("VD5cfPDBvE")) {
                showErrorDialog(getString(R.string.activity_confirm_no_card_added));
                return;
            }

            if (checkoutLayout.getVisibility() == View.VISIBLE) {
                if (validateRideRequest()) {
                    checkAccountMergeAndRequest();
                }
            } else {
                super.prepareCheckoutMap();
                if (this.routePolyline != null) {
                    this.routePolyline.remove();
                }

                focusOnOrigin();

                showServiceInfo();

                String raceId = app.getPreferences().getCurrentRaceId();
                if (app.getSettings().isScreenTrackingEnabled()
                        && (raceId == null || raceId.equals(""))) {
                    logScreenView("RideRequestActivityConfirm");
                }

                // The service type is upper-cased before comparing with SERVICE_TYPE_DELIVERY, so
                // any casing of the delivery type counts.
                if (this.selectedService != null
                        && this.selectedService.getType()
                        .toUpperCase()
                        .equals(ParseKeys.SERVICE_TYPE_DELIVERY)) {
                    deliveryMode = true;
                    transportMessageTitle.setVisibility(View.GONE);
                    transportMessage.setVisibility(View.GONE);
                    openDeliveries();
                } else {
                    deliveryMode = false;
                    txtWhatToGetLayout.setVisibility(View.GONE);
                    txtWhatToLeaveLayout.setVisibility(View.GONE);

                }
            }
        } else {

            // Shown when no service is selected yet; the text is a fixed string rather than a
            // resource.
            Toast.makeText(getBaseContext(), "Selecione um Servi\u00e7o!", Toast.LENGTH_LONG).show();
        }
    }

    // ----------------------------------------------------------------------------------------------
    private void showUserNotFoundDialog() {
        // Skipped while finishing. Its OK button runs onRaceRequestFailed, which logs the user
        // out.
        if (!isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(ConfirmarActivity.this)
                    .create();
            dialog.setTitle(getString(R.string.confirm_request_ops));
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.confirm_request_dialog_msg_error_user_not_find));
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                    getString(R.string.confirm_request_ok),
                    (dialogInterface, i) -> onRaceRequestFailed(dialogInterface, i));
            dialog.show();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void onChangePassengerClick(View v) {
        showChangePassengerSheet();
    }
    // ----------------------------------------------------------------------------------------------
    private void showEstimateError() {
        // At most one estimate error dialog exists at a time; a second failure while it shows adds
        // nothing.
        if (isFinishing() || isDestroyed())
            return;

        if (estimateErrorDialog != null && estimateErrorDialog.isShowing())
            return;

        DialogBuilder builder = new DialogBuilder(this, getLayoutInflater()).init();
        View customView = builder.setCustomLayout(R.layout.dialog_centered_button);
        View btnConfirm = customView.findViewById(R.id.btnAccept);
        btnConfirm.setOnClickListener(v -> dismissEstimateErrorDialog(v));

        final int titleId = R.string.activity_main_estimate_price_error_title;
        builder.setTitle(titleId);
        builder.setMessage(getString(R.string.activity_main_estimate_price_error));
        builder.setCancelable(false);
        this.estimateErrorDialog = builder.build();
        if (this.estimateErrorDialog != null) {
            this.estimateErrorDialog.setCancelable(false);
            this.estimateErrorDialog.show();
        }
    }
    // ----------------------------------------------------------------------------------------------

    private void onAddCardClick(View view) {
        openWallet();
    }
    // ----------------------------------------------------------------------------------------------
    private void onContinuePaymentClick(View v) {
        // The continue button charges the debt when a card is stored. The cancel button leaves the
        // debt panel and brings back the services card and continue button.
        if (v.getId() == R.id.continuar_pagamento) {
            if (app.getPreferences().getCardId() != null) {
                capturePendingPayment();
            } else {
                Toast.makeText(
                        ConfirmarActivity.this,
                        R.string.activity_confirm_no_card_select_message,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            findViewById(R.id.continue_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.cardServices).setVisibility(View.VISIBLE);
            findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);
            findViewById(R.id.continue_layout).setVisibility(View.GONE);
            findViewById(R.id.layout_debit).setVisibility(View.GONE);
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void showNoServicesDialog() {
        // Non-cancelable dialog for an empty services list; OK runs onNoServicesDismiss.
        if (!isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(
                    ConfirmarActivity.this,
                    R.style.AlertDialogTheme
            ).create();

            dialog.setTitle(getString(R.string.activity_no_services_title));
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.activity_no_services_message));
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.confirm_request_ok),
                    (dialogInterface, i) -> onNoServicesDismiss(dialogInterface, i));
            dialog.show();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void saveUserObject(ParseObject object, ParseException e) {
        // Stores the client id found for the current user and replaces userObject with a pointer
        // to it. A failed lookup leaves both as they were.
        if (e == null) {
            app.getPreferences().setClientId(object.getObjectId());
            userObject = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, object.getObjectId());
        }
    }

    private void showRequestProgress() {
        // Wraps showProgressDialog so it can be called from any thread.
        runOnUiThread(() -> showProgressDialog());
    }

    // ----------------------------------------------------------------------------------------------
    private void showNoCreditDialog() {
        // Shown for code 201; its OK button runs onPaymentDialogConfirm.
        if (!isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(ConfirmarActivity.this)
                    .create();
            dialog.setTitle(
                    getString(R.string.activity_ride_request_alert_wallet_no_credit_title)
            );
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.activity_ride_request_alert_wallet_no_credit_message));
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.confirm_request_ok),
                    (dialogInterface, i) -> onPaymentDialogConfirm(dialogInterface, i));
            dialog.show();
        }
    }

    private Unit onPaymentMethodSelected(String payment) {
        // Callback of loadPaymentMethod in onResume. It stores and shows the method, then returns
        // null for Kotlin's Unit.
        paymentMethodId = payment;
        updatePaymentMethodView(payment);

        return null;
    }

    private void toggleServiceCard() {
        // Hiding fades the card out and sets it to GONE only when the fade ends. Showing sets it
        // VISIBLE first, fades it in and, in delivery mode, reopens the delivery form.
        if (cardServices.getVisibility() == View.VISIBLE) {
            continueButton.setVisibility(View.GONE);
            changePassengerLayout.setVisibility(View.GONE);

            cardServices.animate().alpha(0.0f).setDuration(animDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            cardServices.setVisibility(View.GONE);
                        }
                    });
        } else {
            continueButton.setVisibility(View.VISIBLE);
            changePassengerLayout.setVisibility(View.GONE);
            cardServices.setVisibility(View.VISIBLE);
            cardServices.animate().alpha(1.0f).setDuration(animDuration)
                    .setListener(null);

            if (deliveryMode) openDeliveries();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void showServiceInfo() {
        changePassengerLayout.setVisibility(View.GONE);

        String price = "";
        // Manual services show no price. Others get " - " and the final price, formatted with the
        // country's currency, appended to the button label.
        if (!selectedService.isManual()) {
            String currency = app.getPreferences().getCountry().getCurrencySymbol();
            price = " - " + PriceFormatter.format(selectedService.getFinalPrice(), currency, this);
        }

        String continueLabel = getString(R.string.activity_confirm_continue_btn_label_step2, price);
        continueButton.setText(continueLabel);
        txtAddress.setText(originPlace.getAddress());

        // Alpha starts at 0 so the checkout fades in while the services layout fades out and is
        // then set to GONE.
        checkoutLayout.setAlpha(0.0f);
        checkoutLayout.setVisibility(View.VISIBLE);

        checkoutLayout.animate().alpha(1.0f).setDuration(animDuration).setListener(null);

        servicesLayout.animate().alpha(0.0f).setDuration(animDuration)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        servicesLayout.setVisibility(View.GONE);
                    }
                });
    }
    // ----------------------------------------------------------------------------------------------
    private void bindViews() {
        // Looks up the views of confirmar_pedido. Most other methods assume these fields are set,
        // so this runs early in onCreate.
        backButton = findViewById(R.id.btBack);
        debitText = findViewById(R.id.debitText);

        cancelButton = findViewById(R.id.cancelButton);
        cancelSearchLayout = findViewById(R.id.cancel_search);
        continueLayout = findViewById(R.id.continue_layout);

        newRaceAnimation = findViewById(R.id.newRaceAnimation);
        chronometer = findViewById(R.id.time_searching);
        paymentMethodText = findViewById(R.id.methPayment);
        higherPricesText = findViewById(R.id.higherPrices);
        slidingUpPanelLayout = findViewById(R.id.container);
        accelerateSearchContainer = findViewById(R.id.accelerateSearchContainer);
        searchInfoContainer = findViewById(R.id.searchInfoContainer);
        searchingDriverText = findViewById(R.id.searching_driver);
        // Centred layout is the default. showAcceleratedSearch moves both views to START, and
        // cancelRaceTasks moves them back.
        searchingDriverText.setGravity(Gravity.CENTER);
        searchInfoContainer.setGravity(Gravity.CENTER_HORIZONTAL);

        linearMethodPay = findViewById(R.id.linearMethodPay);
        iconPayment = findViewById(R.id.iconPayment);
        continueButton = findViewById(R.id.btnContinue);
        checkoutLayout = findViewById(R.id.continueLayout);
        servicesLayout = findViewById(R.id.ServicesLayout);
        txtComplementInput = findViewById(R.id.txtComplementInput);
        txtWhatToGetInput = findViewById(R.id.txtWhatToGetInput);
        txtWhatToLeaveInput = findViewById(R.id.txtWhatToLeaveInput);
        txtWhatToGetLayout = findViewById(R.id.txtWhatToGetLayout);
        txtWhatToLeaveLayout = findViewById(R.id.txtWhatToLeaveLayout);
        progressbarServices = findViewById(R.id.progressbarServices);
        cardServices = findViewById(R.id.cardServices);
        pagerServices = findViewById(R.id.pagerServices);
        tabLayout = findViewById(R.id.tab_layout);
        txtAddress = findViewById(R.id.txtAddress);
        transportMessage = findViewById(R.id.transportMessage);
        transportMessageTitle = findViewById(R.id.transportMessageTitle);
        estimatedTime = findViewById(R.id.estimatedTime);
        estimatedDistance = findViewById(R.id.estimatedDistance);
        distanceTimeLayout = findViewById(R.id.distanceTimeLayout);
        changePassengerLayout = findViewById(R.id.changePassenger);
        labelPassenger = findViewById(R.id.labelPassenger);

        setupFocusListeners();
    }
    // ----------------------------------------------------------------------------------------------
    private void onPaymentCaptured(Object result, ParseException e) {
        // The progress dialog closes on both outcomes. On success the debt is zeroed, the panel
        // hidden and the request retried at once, with lastCreateTime reset so the 20-second guard
        // lets it through. On failure, code 667 shows the server's message and any other code a
        // fixed error text.
        dismissLoadingDialogNow();

        if (e == null) {
            pendingPayment = 0;
            findViewById(R.id.layout_debit).setVisibility(View.GONE);
            cardServices.setVisibility(View.VISIBLE);
            findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);

            lastCreateTime = 0;
            checkAccountMergeAndRequest();
        } else {
            if (e.getCode() == 667) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(
                        this,
                        getString(R.string.activity_confirm_capture_payment_pendent_message_error),
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void openDeliveries() {
        // Passes the addresses, the client's name and phone, and the selected service's transport
        // limits to DeliveriesActivity. Its result comes back with deliveriesRequestCode.
        Intent i = new Intent(ConfirmarActivity.this, DeliveriesActivity.class);
        i.putExtra("endereco_origem", originPlace.getAddress());
        i.putExtra("descricao_origem", originPlace.getDescription());
        i.putExtra("endereco_destino", destinationPlace.getAddress());
        i.putExtra("descricao_destino", destinationPlace.getDescription());
        // Until the client's fetch lands, or where it lacks these fields, they go empty.
        i.putExtra("nome", userObject.isDataAvailable("nome") ? userObject.getString("nome") : null);
        i.putExtra("telefone", userObject.isDataAvailable("telefone") ? userObject.getString("telefone") : null);
        i.putExtra("showMessage", selectedService.getShowMessage());
        i.putExtra("maximumValue", selectedService.getMaxValue());
        i.putExtra("maximumWeight", selectedService.getMaxWeight());
        i.putExtra("maximumWidth", selectedService.getMaxWidth());
        i.putExtra("maximumHeight", selectedService.getMaxHeight());

        startActivityForResult(i, deliveriesRequestCode);
    }
    // ----------------------------------------------------------------------------------------------
    private void onAddCardButtonClick(View view) {
        openWallet();
    }

    // ----------------------------------------------------------------------------------------------

    private void createRace() {
        // Refuses a second request within 20000 ms of the last one on the elapsedRealtime clock.
        // With lastCreateTime at 0 the difference is the time since boot, which passes unless the
        // device started less than 20 seconds ago.
        if ((SystemClock.elapsedRealtime() - lastCreateTime) < 20000) {
            Toast.makeText(getBaseContext(), getString(R.string.confirm_request_wait_to_create_race), Toast.LENGTH_LONG).show();
            return;
        }

        // The foreground service starts before the race is saved; onPostExecute stops it again on
        // failure.
        ForegroundService.Companion.start(this.app, null);

        lastCreateTime = SystemClock.elapsedRealtime();
        Analytics.Companion.logEvent("race_requested", new HashMap<>());
        new CreateRaceTask().execute();
    }

    // ----------------------------------------------------------------------------------------------
    private void showPayInAppDialog() {
        if (paymentErrorDialog == null || paymentErrorDialog.isShowing()) {
            // Non-cancelable dialog for a payment method that has to be paid in the app; OK runs
            // dismissPaymentErrorDialog. It is reached from onRequestClick and from code 4999.
            paymentErrorDialog = new AlertDialog.Builder(this).create();
            paymentErrorDialog.setTitle(
                    getString(R.string.payment_method_pay_in_app));
            paymentErrorDialog.setCancelable(false);
            paymentErrorDialog.setMessage(getString(
                    R.string.payment_isnt_possible_to_select_this_method
            ));
            paymentErrorDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(
                    R.string.utils_bt_ok),
                    (dialog, which) -> dismissPaymentErrorDialog(dialog, which)
            );
            paymentErrorDialog.show();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void showPendingPaymentUi() {
        // Posts showPendingPayment to the UI thread; it is called from onPostExecute and
        // onRestoreInstanceState.
        runOnUiThread(() -> showPendingPayment());
    }

    private void resetPaymentToMoney(DialogInterface dialog, int which) {
        // Handles code 403: turns credits off and refreshes the payment label without the credits
        // wording, leaving the method id as it is.
        if (dialog != null) {
            app.getPreferences().setUsingCredits(false);
            paymentMethodText.setText(getString(R.string.traffic_race_method_payment,
                    getString(
                            PaymentMethod.Companion.nameResOf(paymentMethodId)
                    ))
            );
            dialog.dismiss();
        }
    }
    // ----------------------------------------------------------------------------------------------
    @Override
    public void openRatingScreen() {
        Log.d(TAG, "startRatingActivity:");
        // Stops the search UI and timers, then opens RatingActivity for the current race with
        // CLEAR_TOP and finishes. Without a race nothing else happens.
        cancelRaceTasks();
        MobAppsApplication app = (MobAppsApplication) this.getApplicationContext();
        if (currentRace != null && app != null) {
            Intent intent = new Intent(this, RatingActivity.class);
            intent.putExtra("idCorrida", currentRace.getObjectId());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
    // ----------------------------------------------------------------------------------------------
    public void fetchFareEstimate() {
        Log.d(TAG, "fareEstimateRace  methodPaymentID:" + paymentMethodId);

        LatLng latLngFromPosition = originPlace.getLatLng();

        // Without an origin nothing is requested, and the continue and passenger controls are
        // hidden.
        if (latLngFromPosition != null) {
            // Flips the progress bar on; onFareEstimated flips it back when the answer comes.
            toggleSearchProgress();
            HashMap<String, Object> params = new HashMap<>();
            params.put("lat1", latLngFromPosition.latitude);
            params.put("lng1", latLngFromPosition.longitude);

            // The destination is optional; with none, the estimate gets only the origin.
            latLngFromPosition = destinationPlace.getLatLng();
            if (latLngFromPosition != null) {
                params.put("lat2", latLngFromPosition.latitude);
                params.put("lng2", latLngFromPosition.longitude);
            }

            if (stopsList.size() > 0)
                params.put("waypoints", super.buildWaypoints(stopsList));

            // Reads promotionObject, so restorePromotion must have run first to create the
            // pointer. The coupon id is also stored in preferences.
            if (hasPromotion) {
                app.getPreferences().setCouponId(promotionObject.getObjectId());
                params.put("cupomId", promotionObject.getObjectId());
            }

            params.put("clienteId", app.getPreferences().getClientId());
            params.put("methodPaymentID", this.paymentMethodId);

            // time and distance are sent only when both are known; -1 in either leaves both out.
            if (this.time != -1 && this.distance != -1) {

                params.put("time", this.time);
                params.put("distance", this.distance);
            }

            ParseCloud.<HashMap>callFunctionInBackground("fareEstimateNew", params,
                    (result, e) -> onFareEstimated(result, e)
            );
        } else {
            continueButton.setVisibility(View.GONE);
            changePassengerLayout.setVisibility(View.GONE);
        }
    }

    // ----------------------------------------------------------------------------------------------
    @Override
    public void resetSearch() {
        // Clears the requesting flag and brings the service card back.
        app.getPreferences().setRequestingRace(false);
        toggleServiceCard();
    }

    // ----------------------------------------------------------------------------------------------
    @Override
    public void onCancelSuccess() {
        // After a confirmed cancel, the screen shows the message, marks that the next request
        // builds a new race and clears the parent's cancel state. It then restores the map
        // controls and shows the service card again.
        super.showMessage(R.string.confirm_request_successful_cancel);
        needsNewRace = true;
        super.clearCancelState();
        resetRequestState();
        resetSearch();
    }

    // ----------------------------------------------------------------------------------------------
    @Override
    public void onCancelDenied() {
        // The race cannot be cancelled, meaning a driver has it, so the traffic screen opens.
        String message = serviceMessages.pick(R.array.confirm_request_cant_cancel_multi);
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
        startTrafficActivity();
    }

    // ----------------------------------------------------------------------------------------------

    @Override
    public void onServiceSelected(ServiceItem item) {

        // A second tap on the selected service opens its details; a tap on a different one only
        // selects it.
        if (selectedService == item) {
            showServiceDetails(
                    item.getName(),
                    item.getDescription(),
                    item.getFinalPrice(),
                    item.isManual(),
                    item.getIconUrl()
            );
        }

        selectedService = item;

        if (selectedService == null)
            return;

        serviceMessages = UiHelper.getServiceMessages(getBaseContext(), selectedService);

        // Manual services carry no estimate, so estimateJson is emptied.
        if (!selectedService.isManual()) {
            fillServiceValues(selectedService);
        } else {
            clearEstimate();
        }
        TextView textView = findViewById(R.id.searching_driver);
        if (textView != null) {
            textView.setText(serviceMessages.pick(R.array.confirm_request_searching_drivers_hold_message_multi));
        }
    }
    // ----------------------------------------------------------------------------------------------

    private void onFareEstimated(HashMap result, ParseException e) {
        // Success applies the answer in order: services, toll, distance, time, city, promotion,
        // payment label, pending debt and route. Failure either drops an invalid voucher and asks
        // again, or shows an error and falls back to the default service.
        if (e == null) {

            Analytics.Companion.logEvent("fare_estimate", new HashMap<>());

            // parseServices rebuilds the pager, so each successful estimate replaces the services
            // shown.
            if (result.containsKey(KEY_SERVICES)) {
                parseServices((ArrayList) result.get(KEY_SERVICES));
            }

            // hasToll is parsed from the value's string form, so only "true" in any letter case
            // turns it on. The flag is then sent in otherInfos.
            if (result.get(KEY_HAS_TOLL) != null) {
                hasToll = Boolean.parseBoolean(result.get(KEY_HAS_TOLL).toString());
                if (hasToll) {
                    super.showTollNotice();
                }
            }

            if (result.get(KEY_DISTANCE) != null) {
                this.distance = Double.parseDouble(result.get(KEY_DISTANCE).toString());
                showDistance(this.distance);
            }

            if (result.get(KEY_TIME) != null) {
                this.time = Double.parseDouble(result.get(KEY_TIME).toString());
                showTime(this.time);
            }

            if (result.get(KEY_CITY) != null) {
                this.city = (String) result.get(KEY_CITY);
            }

            // A returned promotion is stored and kept as promotionId, and promotionApplied makes
            // onDestroy clear it. The dialog chosen depends on isLimitedPerDestinations being the
            // exact string "true".
            if (result.get(KEY_PROMOTION) != null) {
                HashMap voucher = (HashMap) result.get(KEY_PROMOTION);
                if (voucher != null) {
                    app.getPreferences().setPromotionId((String) voucher.get(KEY_ID));
                    promotionId = (String) voucher.get(KEY_ID);
                    promotionApplied = true;

                    if (Objects.equals(voucher.get(KEY_IS_LIMITED_PER_DESTINATIONS), "true")) {
                        super.showInfoDialog(R.string.activity_ride_request_coupon_active_title,
                                R.string.activity_ride_request_coupon_active_message);
                    } else {
                        super.showInfoDialog(R.string.main_promotions_available_title,
                                R.string.main_promotions_available_body);
                    }
                }
            }
            // restorePromotion reads the id stored just above and creates the coupon pointer, so
            // later requests include it.
            restorePromotion();
            updatePaymentMethodView(paymentMethodId);

            // Any pending value other than "0" or "0.0" counts as a debt, so "12.5" sets
            // pendingValue to 12.5 and shows the parent's debt notice.
            if (result.get(KEY_PENDING) != null
                    && !result.get(KEY_PENDING).toString().equals("0")
                    && !result.get(KEY_PENDING).toString().equals("0.0")) {

                pendingValue = Double.parseDouble(result.get(
                        KEY_PENDING).toString());

                super.showPendingDebt(result.get(KEY_PENDING).toString());
            }

            // pointsLocations wins over polyline. When neither is present, an earlier polyline is
            // redrawn, or the default route if there is none. Routes are drawn only when the map
            // is ready and set.
            if (result.containsKey(KEY_POINTS_LOCATIONS)) {
                // The point list is drawn by drawRoute(null); polylinePoints is also what
                // onSaveInstanceState encodes.
                polylinePoints = UiHelper.toLatLngList((ArrayList) result.get(KEY_POINTS_LOCATIONS));
                if (polylinePoints != null && isMapReady) {

                    if (googleMap != null) {
                        drawRoute(null);
                    }
                }

            } else if (result.containsKey(KEY_POLYLINE)) {

                if (result.get(KEY_POLYLINE) != null) {
                    polyline = result.get(KEY_POLYLINE).toString();

                    if (isMapReady) {
                        if (googleMap != null) {
                            drawRoute(polyline);
                        }
                    }

                }
            } else {
                if (isMapReady) {
                    if (googleMap != null) {
                        if (polyline != null) {
                            drawRoute(polyline);
                        } else {
                            drawDefaultRoute();
                        }
                    }
                }
            }

        } else {
            e.printStackTrace();
            // Code 255 clears the promotion everywhere and runs the estimate again without it. The
            // retry flips the progress bar once more, and the flip at the end of this method
            // balances it.
            if (e.getCode() == ERROR_CODE_VOUCHER_INVALID) {

                app.getPreferences().clearPromotion();
                hasPromotion = false;
                promotionObject = null;
                super.showInfoDialog(R.string.activity_ride_request_invalid_voucher_title,
                        R.string.activity_ride_request_invalid_voucher_description);
                fetchFareEstimate();
            } else {
                // Any other error shows the error dialog and loads the default service, which
                // onDefaultServiceLoaded adds as the only, manual, service.
                showEstimateError();

                ParseQuery.getQuery(SERVICES_CLASS)
                        .whereEqualTo(DEFAULT_KEY, true)
                        .getFirstInBackground((object, error) -> onDefaultServiceLoaded(object, error));
            }
        }

        // Runs on both outcomes to balance the flip made when the request went out.
        toggleSearchProgress();
    }
    // ----------------------------------------------------------------------------------------------
    @TargetApi(26)
    public void createNotificationChannel(Context context) {

        // create android channel

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Android O
            return;
        }

        // On API 26 and above, a "default" channel with default importance is created on every
        // call. Creating a channel that already exists only updates its name and description.
        NotificationManager androidNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // general channel id
        String channelGeneral = "default";
        NotificationChannel channelMsg = new NotificationChannel(channelGeneral,
                "Channel name", NotificationManager.IMPORTANCE_DEFAULT);
        channelMsg.setDescription("Channel description");
        androidNotificationManager.createNotificationChannel(channelMsg);
    }

    // ----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate:");
        setContentView(R.layout.confirmar_pedido);
        super.setupToolbar();

        app = (MobAppsApplication) getApplication();
        // Service messages start from the app settings and are replaced by the selected service's
        // messages later.
        serviceMessages = app.getSettings().getMessages();
        userPreferences = app.getPreferences();

        // The map fragment calls back this activity when the map is ready, and MapsInitializer
        // initializes the Maps SDK.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.confirmMapFragment);
        mapFragment.getMapAsync(this);
        MapsInitializer.initialize(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Views must be bound before the listeners below and before any method that touches them.
        bindViews();
        linearMethodPay.setOnClickListener(onPaymentMethodClickListener);
        continueButton.setOnClickListener(onRequestClickListener);
        changePassengerLayout.setOnClickListener(onChangePassengerClickListener);

        if (ParseUser.getCurrentUser() != null) {
            app.getPreferences().setUserId(ParseUser.getCurrentUser().getObjectId());
        }

        // Flips the progress bar from its layout state. fetchFareEstimate below flips it again
        // when it sends a request.
        toggleSearchProgress();
        hideFormFields();

        // There are three cases. With no stored client id and no signed-in user, the
        // user-not-found dialog opens. A signed-in user without a stored id has their client
        // looked up, and otherwise a pointer is made from the stored id and fetched in the
        // background.
        String clientId = app.getPreferences().getClientId();
        if (clientId.equalsIgnoreCase("") && ParseUser.getCurrentUser() == null) {
            showUserNotFoundDialog();
        } else if (clientId.equalsIgnoreCase("")) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.CLIENT_CLASS);
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.getFirstInBackground((object, e) -> saveUserObject(object, e));
        } else {
            userObject = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, clientId);
            userObject.fetchIfNeededInBackground();
        }

        Intent intent = getIntent();
        // Intent handling and the first estimate run only on a fresh start; after recreation,
        // onRestoreInstanceState rebuilds the screen instead.
        if (intent != null && savedInstanceState == null) {
            handleIntents(intent);
            paymentMethodId = app.getPreferences().getPaymentMethodId();
            expectedTime = app.getPreferences().getExpectedTime();
            restorePromotion();
            fetchFareEstimate();
        }

        // needsNewRace, cleared when the intent carries a race, lets an unfinished request resume.
        // A CREATING status checks the last race on the server. An active search with no saved
        // state restarts polling for the stored race id.
        if (needsNewRace) {
            if (app.getPreferences().getRaceStatus().equals(RaceStatus.CREATING)) {
                resumeRequest = true;
                checkLastRace();
            } else if (app.getPreferences().isRequestingRace() && savedInstanceState == null) {
                resumeRequest = true;
                String raceId = app.getPreferences().getCurrentRaceId();
                currentRace = (Race) ParseObject.createWithoutData(ParseKeys.RACE_CLASS, raceId);
                startRacePolling();
            }
        }

        // Actions forwarded to handleIntentAction; only in-process broadcasts sent through
        // LocalBroadcastManager reach this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("racingAccepted");
        filter.addAction(ParseKeys.ACTION_RIDE_ACCEPTED);
        filter.addAction(ParseKeys.ACTION_MEETING_REQUEST);
        filter.addAction("doesNotAcceptPaymentMethod");
        filter.addAction("doesNotAcceptService");
        filter.addAction("hasNoDrivers");
        LocalBroadcastManager.getInstance(this).registerReceiver(rideStatusReceiver, filter);

        createNotificationChannel(this);

        backButton.setOnClickListener(v -> onBackClick(v));

        Log.d(TAG, "isMeeetingRequest:" + app.getPreferences().isMeetingRequest()
                + " Status:" + app.getPreferences().getRaceStatus());

        // A meeting request whose stored status is accepted, started or driver on the way goes
        // straight to the traffic screen; a finished one goes to rating.
        if (app.getPreferences().isMeetingRequest()
                && (app.getPreferences().getRaceStatus().equalsIgnoreCase(RaceStatus.ACCEPTED)
                || app.getPreferences().getRaceStatus().equalsIgnoreCase(RaceStatus.STARTED)
                || app.getPreferences().getRaceStatus().equalsIgnoreCase(RaceStatus.DRIVER_ON_THE_WAY))) {
            Log.d(TAG, "Ride In Progress go to Traffic");
            currentRace = (Race) ParseObject.createWithoutData(ParseKeys.RACE_CLASS, app.getPreferences().getCurrentRaceId());
            startTrafficActivity();
        } else if (app.getPreferences().isMeetingRequest()
                && app.getPreferences().getRaceStatus().equalsIgnoreCase(RaceStatus.FINISHED)) {
            currentRace = (Race) ParseObject.createWithoutData(ParseKeys.RACE_CLASS, app.getPreferences().getCurrentRaceId());
            openRatingScreen();
        }

        // Created last; only the passenger sheet's phone check uses it.
        cpfValidator = new CpfValidator(this);
    }

    @Override
    protected void onDestroy() {
        // Closes the loading dialog and re-enables the map controls; timers are cancelled only
        // while a request is running.
        resetRequestState();

        if (app.getPreferences().isRequestingRace()) {
            cancelRaceTasks();
        }

        // The foreground service stays alive when a request or a meeting request continues after
        // this screen is gone.
        if (!app.getPreferences().isRequestingRace() && !app.getPreferences().isMeetingRequest()) {
            ForegroundService.Companion.stop(this);
        }
        // A promotion applied from the estimate does not outlive this screen.
        if (promotionApplied) {
            app.getPreferences().clearPromotion();
        }

        // Unregistered before super.onDestroy, pairing the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rideStatusReceiver);
        super.onDestroy();
    }



    // ----------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        // Closes the progress dialog. While a request is running, a searching notification is
        // shown with the stored service's messages.
        dismissLoadingDialogNow();

        if (app.getPreferences().isRequestingRace()) {
            selectedService = app.getPreferences().getSelectedService();

            if (selectedService != null)
                serviceMessages = UiHelper.getServiceMessages(getBaseContext(), selectedService);

            SearchNotifier.INSTANCE.showSearchingNotification(this, serviceMessages);
        }
    }

    // ----------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the promotion and removes the notification posted under the id
        // R.drawable.ic_notification. It then reloads the stored payment method, whose callback
        // stores and shows it.
        restorePromotion();
        notificationManager.cancel(R.drawable.ic_notification);
        loadPaymentMethod(app.getPreferences().getPaymentMethodId(), s -> onPaymentMethodSelected(s));
    }

    /**
     * Saves the race off the UI thread using the blocking currentRace.save(). onPreExecute shows
     * the progress dialog, and doInBackground builds the race when needed, saves it and starts
     * polling. onPostExecute then shows the searching state or maps errorCode to a dialog.
     */
    private class CreateRaceTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showRequestProgress();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Log.d(TAG, "doInBackground:");
            // A request already running returns false at once, and onPostExecute then acts on
            // errorCode.
            if (app.getPreferences().isRequestingRace()) return false;
            try {
                // The race is rebuilt only when a new one is needed and the last build is over
                // 20000 ms old. Otherwise the existing currentRace, such as the copy made by
                // fillRaceFromParse, is saved.
                if (needsNewRace && (lastRaceTime == 0 ||
                        SystemClock.elapsedRealtime() - lastRaceTime > 20000)) {
                    buildRaceObject();
                }
                // CREATING is stored before the save, so if the process dies mid-save, onCreate
                // finds this status and checks the last race on the server.
                app.getPreferences().setRaceStatus(RaceStatus.CREATING);
                prepareRaceSave();
                currentRace.save();
                // After a successful save, the requesting flag, service, SEARCHING status and race
                // id go to preferences; onCreate, onPause and onRestoreInstanceState read these to
                // resume.
                app.getPreferences().setRequestingRace(true);
                app.getPreferences().setSelectedService(selectedService);

                app.getPreferences().setRaceStatus(RaceStatus.SEARCHING);

                app.getPreferences().setCurrentRaceId(currentRace.getObjectId());

                // Any earlier poll is cancelled and a fresh Timer scheduled, as startRacePolling
                // does.
                if (taskRequestAceitar != null) {
                    taskRequestAceitar.cancel();
                    taskRequestAceitar = null;
                }
                taskRequestAceitar = new RaceStatusPollTask();
                if (scheduleStatusRace != null) scheduleStatusRace.cancel();
                scheduleStatusRace = new Timer();
                // The first poll runs after statusPollInterval (30000 ms), and later polls every
                // 30000 ms.
                scheduleStatusRace.schedule(taskRequestAceitar, statusPollInterval, statusPollInterval);

                dismissLoadingDialogNow();

                // Announces the new race id to in-process receivers.
                Intent intent = new Intent("ACTION_NEW_RIDE_REQUEST");
                intent.putExtra("rideId", currentRace.getObjectId());
                LocalBroadcastManager.getInstance(ConfirmarActivity.this)
                        .sendBroadcast(intent);
            } catch (ParseException e) {
                // Both build failures from buildRaceObject and save errors land here, and local
                // state is reset to not requesting with status NONE.
                errorCode = e.getCode();
                errorMessage = e.getMessage();
                dismissLoadingDialogNow();

                app.getPreferences().setRequestingRace(false);
                app.getPreferences().setRaceStatus(RaceStatus.NONE);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                showSearchingState();
            } else {
                ForegroundService.Companion.stop(ConfirmarActivity.this);
                // Codes not listed here, including 0 when nothing set a code, check the last race
                // on the server to decide whether to resume or go back to main.
                switch (errorCode) {
                    case 201:
                        showNoCreditDialog();
                        break;
                    case 209:
                        showUserNotFoundDialog();
                        break;
                    case ERROR_CODE_VOUCHER_INVALID:
                        app.getPreferences().clearPromotion();
                        runOnUiThread(this::showPromotionInvalidSnackbar);
                        break;
                    case 266:
                        String blockMessage = getString(R.string.activity_confirm_user_block_message)
                                + app.getSettings().getSupportContact();
                        showErrorDialog(blockMessage);
                        break;
                    case 269:
                        showErrorDialog(getString(R.string.activity_confirm_payment_reproved));
                        break;
                    case 303:
                        showPhoneDialog();
                        break;
                    case 403:
                        showCashbackDialog();
                        break;
                    case 666:
                        showPendingPaymentUi();
                        break;
                    case 1001:
                        showErrorDialog(getString(R.string.activity_confirm_origin_location_not_found_message));
                        break;
                    case 1010:
                        showErrorDialog(getString(R.string.activity_confirm_no_card_added));
                        break;
                    case 3001:
                        // Code 3001 shows the origin-flag dialog, steps back once and asks for a
                        // new estimate.
                        showErrorDialog(getString(R.string.activity_confirm_origin_flag_has_changed));
                        onBackPressed();
                        fetchFareEstimate();
                        break;
                    case 4998:
                        showCardExpiredDialog();
                        break;
                    case 4999:
                        showPayInAppDialog();
                        break;
                    default:
                        checkLastRace();
                        break;
                }
            }
        }

        private void showPromotionInvalidSnackbar() {
            String message = getString(R.string.confirm_request_promotion_not_valid);
            Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_LONG).show();
        }
    }

    public void returnToConfirmStep() {
        // Called after a refusal broadcast. It stops the timers, restores the service card, clears
        // the requesting flag, re-enables the map and marks that the next request needs a new
        // race.
        Log.d(TAG, "returnToConfirmStep:");
        cancelRaceTasks();
        toggleServiceCard();
        app.getPreferences().setRequestingRace(false);
        super.setMapControlsEnabled(true);
        needsNewRace = true;
    }
    // ----------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState:");
        // Restores what onSaveInstanceState wrote; the keys and defaults here must match that
        // method.
        hasPromotion = savedInstanceState.getBoolean(ParseKeys.STATE_HAS_PROMOTION);
        paymentMethodId = savedInstanceState.getString(ParseKeys.RACE_PAYMENT_METHOD,
                app.getPreferences().getPaymentMethodId());
        returnedFromPaymentCard = savedInstanceState.getBoolean("PAYMENT_CARD_ACTIVITY", false);

        if (paymentMethodId != null) {
            paymentMethodText.setText(PaymentMethod.Companion.nameResOf(paymentMethodId));
        }

        // Services come back from the database table written by saveServicesToDb, since the pager
        // does not save its own state.
        if (services == null) {
            setupServices(ServiceItem.Companion.loadFromDb(this, null));
        }

        String selectServiceId = savedInstanceState.getString("selectServiceId", "");
        // The selection is reloaded by saved id when none is set, when it has no id, or when a
        // saved id differs from it.
        if (selectedService == null || selectedService.getId() == null
                || (selectedService != null && !selectServiceId.isEmpty() && !selectedService.getId().equals(selectServiceId))) {
            selectedService = ServiceItem.Companion.loadByIdFromDb(this, selectServiceId);
        }

        // A saved 0 means no value, so distance and time are shown only when non-zero.
        distance = savedInstanceState.getDouble(ParseKeys.RACE_DISTANCE, 0);
        time = savedInstanceState.getDouble(ParseKeys.RACE_TIME, 0);

        if (distance != 0) {
            showDistance(distance);
        }

        if (time != 0) {
            showTime(time);
        }

        expectedTime = savedInstanceState.getString("expectedTime");

        // The coupon pointer is rebuilt from the saved id, and discount is restored only when it
        // was saved.
        if (hasPromotion) {
            promotionObject = ParseObject.createWithoutData(ParseKeys.COUPON_CLASS,
                    savedInstanceState.getString(ParseKeys.STATE_PROMOTION_ID));
            paymentMethodText.setText(getString(R.string.confirm_request_promotion_in_app,
                    getString(PaymentMethod.Companion.nameResOf(paymentMethodId))));

            if (savedInstanceState.containsKey(KEY_DISCOUNT))
                discount = savedInstanceState.getDouble(KEY_DISCOUNT);

        }

        // The saved route is a polyline encoded by PolyUtil and is decoded back into points.
        if (savedInstanceState.containsKey(KEY_POLYLINE)) {
            if (savedInstanceState.getString(KEY_POLYLINE) != null)
                polylinePoints = PolyUtil.decode(
                        savedInstanceState.getString(KEY_POLYLINE));
        }

        linearMethodPay.setClickable(savedInstanceState.getBoolean("isClickMethodPay", true));

        // Re-applies a saved voucher, which switches the payment method to the voucher id.
        voucherCode = savedInstanceState.getString(ParseKeys.STATE_VOUCHER_CODE, "");
        applyPendingVoucher();

        // A saved positive debt reopens the debt panel.
        pendingPayment = savedInstanceState.getDouble("pendencia");

        if (pendingPayment > 0)
            showPendingPaymentUi();

        Log.d(TAG, "isMeetingRequest:"
                + app.getPreferences().isMeetingRequest() + " status:" + app.getPreferences().getRaceStatus());

        if (app.getPreferences().isMeetingRequest()
                && app.getPreferences().getRaceStatus().equalsIgnoreCase(RaceStatus.ACCEPTED)) {
            currentRace = (Race) ParseObject.createWithoutData(ParseKeys.RACE_CLASS, app.getPreferences().getCurrentRaceId());
            startTrafficActivity();
        }

        // A running request resumes polling for the stored race id, with resumeRequest restored
        // from the bundle.
        if (app.getPreferences().isRequestingRace()) {
            currentRace = (Race) ParseObject.createWithoutData(ParseKeys.RACE_CLASS, app.getPreferences().getCurrentRaceId());
            resumeRequest = savedInstanceState.getBoolean(ParseKeys.STATE_RESUME_REQUEST);
            startRacePolling();
        }
    }

    // ----------------------------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Request state is written only while a request is running; onRestoreInstanceState itself
        // reads the running state from preferences.
        if (app.getPreferences().isRequestingRace()) {
            outState.putBoolean(ParseKeys.STATE_IS_REQUESTING, true);
            if (currentRace != null) {
                outState.putString(ParseKeys.STATE_RACE_ID, currentRace.getObjectId());
            }
            outState.putBoolean(ParseKeys.STATE_RESUME_REQUEST, resumeRequest);
        }

        if (selectedService != null && selectedService.getId() != null) {
            outState.putString("selectServiceId", selectedService.getId());
        }

        outState.putBoolean("isClickMethodPay", linearMethodPay.isClickable());
        outState.putBoolean("PAYMENT_CARD_ACTIVITY", returnedFromPaymentCard);
        outState.putDouble(ParseKeys.RACE_DISTANCE, distance);
        outState.putDouble(ParseKeys.RACE_TIME, time);
        outState.putString(ParseKeys.RACE_PAYMENT_METHOD, paymentMethodId);
        outState.putString("expectedTime", expectedTime);

        // An encoding failure is only logged, so the rest of the state is still saved.
        try {
            if (polylinePoints != null) {
                outState.putString(KEY_POLYLINE, PolyUtil.encode(polylinePoints));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The promotion id is saved only together with the flag, and discount only when it is not
        // -1.
        if (hasPromotion) {
            outState.putBoolean(ParseKeys.STATE_HAS_PROMOTION, true);
            outState.putString(ParseKeys.STATE_PROMOTION_ID, promotionObject.getObjectId());
            if (discount != -1) {
                outState.putDouble(KEY_DISCOUNT, discount);
            }
        }

        outState.putString(ParseKeys.STATE_VOUCHER_CODE, voucherCode);
        outState.putDouble("pendencia", pendingPayment);
        super.onSaveInstanceState(outState);
    }

    // ----------------------------------------------------------------------------------------------
    private void onDefaultServiceLoaded(ParseObject service, ParseException e) {
        if (e == null) {
            // The default service is shown as the only, manual, service and replaces the stored
            // table. A failed query is only logged.
            if (service != null) {
                ArrayList<ServiceItem> servicesItemList = new ArrayList<>();
                ArrayList<ServiceEntity> servicesEntityList = new ArrayList<>();

                ServiceItem serviceItem = UiHelper.toServiceItem(service);
                serviceItem.setManual(true);
                servicesItemList.add(serviceItem);
                servicesEntityList.add(serviceItem.toEntity());

                saveServicesToDb(servicesEntityList);
                setupServices(servicesItemList);
            }
        } else {
            e.printStackTrace();
        }
    }
    // ----------------------------------------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With SINGLE_TOP, actions sent while this screen is on top arrive here and take the same
        // path as broadcasts.
        Log.d(TAG, "onNewIntent: action=" + intent.getAction());
        this.handleIntentAction(intent.getAction());
    }
    // ----------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // && binds tighter than ||, so the estimate is refreshed when the payment changed or when
        // there are no services yet.
        if (requestCode == paymentRequestCode) {
            // The wallet picker has returned, so the method row can be tapped again.
            linearMethodPay.setClickable(true);
            if (data != null && data.getBooleanExtra("PAYMENT_CHANGE", false) || services == null) {

                paymentMethodId = app.getPreferences().getPaymentMethodId();

                restorePromotion();
                fetchFareEstimate();
            }
        } else if (requestCode == walletRequestCode) {
            if (data != null) {
                // Any result data from the wallet refreshes the card summary in the debt panel.
                bindCardView();
            }
        } else if (requestCode == deliveriesRequestCode) {
            if (data != null) {
                // Delivery details are stored and the request goes through the same checks as the
                // checkout button.
                whatToGet = data.getStringExtra("whatToGet");
                whatToLeave = data.getStringExtra("whatToLeave");
                passengerName = data.getStringExtra("namePassenger");
                passengerPhone = data.getStringExtra("phonePassenger");
                isSending = data.getBooleanExtra("isSending", false);
                isReceiving = data.getBooleanExtra("isReceiving", false);


                if (validateRideRequest()) {
                    checkAccountMergeAndRequest();
                }
            } else {
                // With no data the delivery form was left. The selection is cleared and the screen
                // returns to the services step, as onBackPressed does from the checkout.
                selectedService = null;
                findViewById(R.id.originMaker).setVisibility(View.GONE);

                findViewById(R.id.cardCurrentLocationInfo).setVisibility(View.INVISIBLE);

                // The dragged origin marker's position becomes the origin before the marker and
                // routes are cleared.
                if (originMarker != null)
                    originPlace.setLatLng(originMarker.getPosition());

                if (originRoute != null)
                    originRoute.remove();

                if (destinationMarker != null)
                    destinationMarker.remove();

                super.drawRoute(null);

                continueButton.setText(R.string.acativity_confirm_continue_btn_label_step1);
                drawDefaultRoute();

                checkoutLayout.setVisibility(View.GONE);
                servicesLayout.setVisibility(View.VISIBLE);
                changePassengerLayout.setVisibility(View.VISIBLE);
                servicesLayout.animate().alpha(1.0f).setDuration(animDuration)
                        .setListener(null);
                pagerServices.setVisibility(View.VISIBLE);

                if (SettingsStore.getInstance(this).showDistanceTime) {
                    distanceTimeLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Back does nothing while a request is running. Otherwise it steps back: from the services
        // step to main, from the checkout to the services step, and from the debt panel to the
        // services card.
        if (!app.getPreferences().isRequestingRace()) {
            if (servicesLayout.getVisibility() == View.VISIBLE
                    && findViewById(R.id.layout_debit).getVisibility() != View.VISIBLE) {
                goToMain();
            } else if (checkoutLayout.getVisibility() == View.VISIBLE
                    && findViewById(R.id.layout_debit).getVisibility() != View.VISIBLE) {
                // Hides the origin marker and info card, keeps the marker position as the origin,
                // removes the route and destination marker, and draws the default route.
                findViewById(R.id.originMaker).setVisibility(View.GONE);

                findViewById(R.id.cardCurrentLocationInfo).setVisibility(View.INVISIBLE);

                if (originMarker != null)
                    originPlace.setLatLng(originMarker.getPosition());

                if (originRoute != null)
                    originRoute.remove();

                if (destinationMarker != null)
                    destinationMarker.remove();

                super.drawRoute(null);

                continueButton.setText(R.string.acativity_confirm_continue_btn_label_step1);
                drawDefaultRoute();

                checkoutLayout.setVisibility(View.GONE);
                servicesLayout.setVisibility(View.VISIBLE);
                changePassengerLayout.setVisibility(View.VISIBLE);
                servicesLayout.animate().alpha(1.0f).setDuration(animDuration)
                        .setListener(null);
                pagerServices.setVisibility(View.VISIBLE);

                if (SettingsStore.getInstance(this).showDistanceTime) {
                    distanceTimeLayout.setVisibility(View.VISIBLE);
                }
            } else if (findViewById(R.id.layout_debit).getVisibility() == View.VISIBLE) {
                // Leaves the debt panel and shows the services card and continue button again; the
                // distance and time card is hidden here.
                findViewById(R.id.continue_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.cardServices).setVisibility(View.VISIBLE);
                findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);
                findViewById(R.id.continue_layout).setVisibility(View.GONE);
                findViewById(R.id.layout_debit).setVisibility(View.GONE);
                findViewById(R.id.distanceTimeLayout).setVisibility(View.GONE);
            }
        }
    }


    // ----------------------------------------------------------------------------------------------
    private void fillServiceValues(ServiceItem selectedService) {
        // Copies the service's estimate figures into fields and rebuilds estimateJson. The JSON is
        // built in a fresh object, so a failed put leaves a partly filled object and never the
        // previous service's values.
        try {

            estimateJson = new JSONObject();
            this.price = selectedService.getPrice();
            this.finalPrice = selectedService.getFinalPrice();
            this.tax = selectedService.getTax();
            this.farePerStop = selectedService.getFarePerStop();
            this.discount = selectedService.getDiscount();
            if (selectedService.getFlags() != null) {
                flagsMap = buildFlagsMap(selectedService.getFlags());
            } else {
                this.flagsMap = null;
            }
            stops = selectedService.getStops();
            returnToOriginTax = selectedService.getReturnToOriginTax();
            this.appFee = selectedService.getAppFee();
            // The fee is stored as text on the service; a missing fee counts as 0.0.
            if (selectedService.getFee() != null)
                feeValue = Double.parseDouble(selectedService.getFee());
            else
                feeValue = 0.0;

            estimateJson.put(KEY_TIME, this.time);
            estimateJson.put(KEY_DISTANCE, this.distance);
            estimateJson.put(KEY_PRICE, this.price);
            estimateJson.put(KEY_FINAL_PRICE, this.finalPrice);
            estimateJson.put(KEY_DISCOUNT, this.discount);
            estimateJson.put(KEY_TAX, this.tax);
            estimateJson.put(KEY_FARE_PER_STOP, this.farePerStop);
            estimateJson.put(KEY_RETURN_TO_ORIGIN_TAX, returnToOriginTax);
            estimateJson.put(KEY_APP_FEE, appFee);
            estimateJson.put(KEY_PENDING, pendingValue);
            estimateJson.put(KEY_FEE, feeValue);
            estimateJson.put(KEY_STOPS, stops);
            // The flags entry is written only when the service has flags.
            if (flagsMap != null) {
                estimateJson.put(KEY_FLAGS, flagsMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void clearEstimate() {
        // Manual services send no estimate, so buildRaceObject skips resultEstimatedPrice for
        // them.
        estimateJson = new JSONObject();
    }
    // ----------------------------------------------------------------------------------------------
    private static boolean isTransportService(ServiceItem serviceItem) {
        // Exact, case-sensitive match against the two transport types, used by findServiceAt.
        return Objects.equals(serviceItem.getType(), "transporte") || Objects.equals(serviceItem.getType(),
                "prestador-de-servico");
    }
    // ----------------------------------------------------------------------------------------------
    private static boolean isDeliveryService(ServiceItem serviceItem) {
        // Exact match of the delivery type, used by findServiceAt.
        return Objects.equals(serviceItem.getType(), "entrega");
    }
    // ----------------------------------------------------------------------------------------------
    private void saveServicesToDb(ArrayList<ServiceEntity> entities) {
        // Clears the service table before inserting, so it holds only the last set. Both calls run
        // on the calling thread.
        AppRoomDatabase.Companion
                .getInstance(this)
                .serviceDao()
                .clear();
        AppRoomDatabase.Companion
                .getInstance(this)
                .serviceDao()
                .insertAll(entities);
    }
    // ----------------------------------------------------------------------------------------------
    /**
     * @inheritDoc
     */
    @Override
    public void goToMain() {
        // Stops the timers and search UI, then returns to MainActivity with CLEAR_TOP and
        // finishes.
        cancelRaceTasks();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    // ----------------------------------------------------------------------------------------------
    class RaceStatusPollTask extends TimerTask {

        /**
         * Handles one poll answer. A driver on a race that is not cancelled opens the traffic
         * screen. A race cancelled by a driver is recorded, and a new race is requested at once
         * through createRace, still subject to its 20-second guard.
         */
        private void onRaceStatusChecked(ParseObject race, ParseException e) {
            Log.d(TAG, "getFirstInBackground:");

            if (e == null && race != null) {
                String status = race.getParseObject(ParseKeys.RACE_STATUS).getObjectId();

                Log.d(TAG, "Driver:" + race.getParseObject(ParseKeys.RACE_DRIVER) + " status:"
                        + status + " idRide:" + currentRace.getObjectId());

                if (race.getParseObject(ParseKeys.RACE_DRIVER) != null
                        && !status.equals(RaceStatus.CANCELED_BY_DRIVER)
                        && !status.equals(RaceStatus.CANCELED)) {

                    startTrafficActivity();
                } else if (status.equals(RaceStatus.CANCELED_BY_DRIVER)) {
                    Log.d(TAG, "statusID:" + status + " next step->recreate race");
                    Analytics.Companion.logEvent("race_canceled_driver", new HashMap<>());
                    app.getPreferences().setRequestingRace(false);
                    app.getPreferences().setRaceStatus(
                            RaceStatus.CANCELED_BY_DRIVER);

                    currentRace = null;
                    needsNewRace = true;

                    createRace();
                }
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "TaskRequestAceitar:");

            // Runs on the Timer's thread. The query fetches only the status and driver of the
            // current race and answers in the background.
            ParseQuery<ParseObject> q = ParseQuery.getQuery(ParseKeys.RACE_CLASS);
            q.selectKeys(Arrays.asList(ParseKeys.RACE_STATUS, ParseKeys.RACE_DRIVER));
            q.whereEqualTo("objectId", currentRace.getObjectId());

            q.getFirstInBackground((obj, e) -> onRaceStatusChecked(obj, e));
        }
    }

    // ----------------------------------------------------------------------------------------------
    private void startRacePolling() {
        Log.d(TAG, "recuperarPedidoemAndamento:");
        // Shows the searching state, then replaces any earlier task and Timer so only one poll
        // runs. The first poll comes after 30 seconds.
        showSearchingState();

        if (taskRequestAceitar != null) {
            taskRequestAceitar.cancel();
            taskRequestAceitar = null;
        }
        taskRequestAceitar = new RaceStatusPollTask();
        if (scheduleStatusRace != null) scheduleStatusRace.cancel();
        scheduleStatusRace = new Timer();
        scheduleStatusRace.schedule(taskRequestAceitar, statusPollInterval, statusPollInterval);
    }

    // ----------------------------------------------------------------------------------------------
    private void onRaceStatusFetched(ParseObject race, ParseException e) {
        // Answer to the fetch made after an accepted broadcast. A driver on a race not cancelled
        // by a driver opens the traffic screen. A cancel by the driver resets the search instead
        // of requesting again as the poll does.
        if (e == null && race != null) {
            String status = race
                    .getParseObject(ParseKeys.RACE_STATUS)
                    .getObjectId();

            Log.d(TAG, "currentRace.fetchInBackground:  Status:"
                    + status);
            if (race.getParseObject(ParseKeys.RACE_DRIVER) != null
                    && !status
                    .equals(RaceStatus.CANCELED_BY_DRIVER)) {
                startTrafficActivity();
            } else if (status
                    .equals(RaceStatus.CANCELED_BY_DRIVER)) {
                Analytics.Companion.logEvent("race_canceled_driver", new HashMap<>());
                app.getPreferences().setRaceStatus(
                        RaceStatus.CANCELED_BY_DRIVER);

                resetSearch();
            }
        }
    }
    // ----------------------------------------------------------------------------------------------
    private void showDistance(Double distance) {
        // Divides by 1000 before formatting, so a distance of 5300 is passed as 5.3.
        Double distanceKm = distance / 1000;
        String distanceString = getString(R.string.confirma_pedido_distance_label,
                UiHelper.formatDistance(distanceKm).toString());
        estimatedDistance.setText(distanceString);
    }
    // ----------------------------------------------------------------------------------------------

    private void onMergeConfirmed(
            DialogInterface dialog, int which
    ) {
        // Stores the confirmation so the merge dialog is not shown again, then creates the race.
        this.app.getPreferences().confirmAccountMerge();

        this.createRace();
    }

    // ----------------------------------------------------------------------------------------------
    private void showTime(Double time) {
        // Divides by 60 and prints with Double.toString, so 450 gives "7.5" and 420 gives "7.0".
        Double timeInMinutes = time / 60;
        String timeString = getString(R.string.confirma_pedido_time_label, timeInMinutes.toString());
        estimatedTime.setText(timeString);
    }

    // ----------------------------------------------------------------------------------------------
    @Override
    public void onSearchStopped() {
        // Stops the search UI and timers when the search ends elsewhere.
        cancelRaceTasks();
    }
    // ----------------------------------------------------------------------------------------------
    private void onWhatToGetFocus(View view, boolean hasFocus) {
        String message = "";
        if (hasFocus) {
            message = getString(R.string.activity_confirm_what_to_get_hint);
        }
        txtWhatToGetInput.setHint(message);
    }
    // ----------------------------------------------------------------------------------------------

    private void updatePaymentMethodView(String paymentMethod) {
        // The promotion tag is appended when a promotion id is stored, and the credits wording is
        // used when credits are on.
        String promotionTag = "";
        if (promotionId != null && !promotionId.isEmpty()){
            promotionTag = " + " + getString(R.string.payment_promotional_code);
        }
        if (app.getPreferences().isUsingCredits()) {
            paymentMethodText.setText(getString(
                    R.string.traffic_race_method_payment_using_credits,
                    getString(PaymentMethod.Companion.nameResOf(paymentMethod)) + promotionTag
            ));
        } else {
            paymentMethodText.setText(getString(R.string.traffic_race_method_payment,
                    getString(PaymentMethod.Companion.nameResOf(paymentMethod)) + promotionTag
            ));
        }

        // The method id that needs a card shows the brand icon of the stored card. VISA and
        // MASTERCARD have their own icons, and any other named brand uses the Mastercard icon.
        // With no card, the label asks for a method and a toast explains. The other fixed ids pick
        // their own icons, and an unknown id leaves the icon as it was.
        if (paymentMethod.equals("VD5cfPDBvE")) {
            String selectedCard = app.getPreferences().getCardId();
            String brand = app.getPreferences().getCardBrand();

            if (selectedCard == null) {
                this.iconPayment.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.icon_money));
                this.iconPayment.setVisibility(View.VISIBLE);
                paymentMethodText.setText(R.string.confirma_pedido_payment_met);

                String selectCardText = getString(R.string.confirm_request_couldnt_get_card);
                Toast.makeText(this, selectCardText, Toast.LENGTH_LONG).show();
            } else if (brand != null && !brand.isEmpty()) {
                CardBrand b = CardBrand.fromName(brand);
                if (b == CardBrand.VISA) {
                    this.iconPayment.setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.icon_visa));
                } else if (b == CardBrand.MASTERCARD) {
                    this.iconPayment.setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.icon_master));
                } else {
                    this.iconPayment.setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.icon_master));
                }
                this.iconPayment.setVisibility(View.VISIBLE);
            } else {
                this.iconPayment.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_credit_card));
            }
        } else if (paymentMethod.equals("f42a780b3c")) {
            this.iconPayment.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.icon_pix));
            this.iconPayment.setVisibility(View.VISIBLE);
        } else if (paymentMethod.equals(
                "KKmNHsKvow")) {
            this.iconPayment.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.icon_money));
            this.iconPayment.setVisibility(View.VISIBLE);
        } else if (paymentMethod.equals("Au76Z7CsIT") ||
                paymentMethod.equals("QPwr0Un2Qr")) {
            this.iconPayment.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.icon_maquina));
            this.iconPayment.setVisibility(View.VISIBLE);
        } else if (paymentMethod.equals("qJ6dyVVMcC")) {
            this.iconPayment.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_voucher));
            this.iconPayment.setVisibility(View.VISIBLE);
        }
    }

    private void onWhatToLeaveFocus(View view, boolean hasFocus) {
        String hintToShow = "";
        if (hasFocus) {
            hintToShow = getString(R.string.activity_confirm_what_to_leave);
        }
        txtWhatToLeaveInput.setHint(hintToShow);
    }
    private void applyPromotion(String promo) {
        // Builds the coupon pointer without fetching it and labels the payment method with the
        // promotional-code wording.
        promotionObject = ParseObject.createWithoutData(ParseKeys.COUPON_CLASS,
                promo);
        paymentMethodText.setText(getString(R.string.confirm_request_promotional_code,
                getString(PaymentMethod.Companion.nameResOf(
                        paymentMethodId))));
    }

    // ----------------------------------------------------------------------------------------------
    private void applyPendingVoucher() {
        // A non-empty voucher code switches the method to the voucher id and shows it.
        if (voucherCode != null && !voucherCode.isEmpty()) {
            paymentMethodId = "qJ6dyVVMcC";
            updatePaymentMethodView("qJ6dyVVMcC");
        }
    }

    // ----------------------------------------------------------------------------------------------
    private void onComplementFocus(View view, boolean hasFocus) {
        String complementInputHint = "";
        if (hasFocus) {
            complementInputHint = getString(R.string.confirma_pedido_complement_hint);
        }
        txtComplementInput.setHint(complementInputHint);
    }
    // ----------------------------------------------------------------------------------------------
    private void bindCardView() {
        // Fills the card summary from the stored brand and last digits; tapping the card opens the
        // wallet.
        CardViewHolder holder = new CardViewHolder();
        String brandName = app.getPreferences().getCardBrand();

        String lastDigits = app.getPreferences().getCardLastDigits();
        CardBrand brand = CardBrand.fromName(brandName);
        holder.cardFinalNumberLabel.setText(lastDigits);
        if (brand == CardBrand.VISA) {
            holder.cardIcon.setImageDrawable(
                    ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_visa)
            );
        } else if (brand == CardBrand.MASTERCARD) {
            holder.cardIcon.setImageDrawable(
                    ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_master)
            );
        } else {
            holder.cardIcon.setImageDrawable(
                    ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_master)
            );
        }

        holder.cardContainer.setOnClickListener(v -> onAddCardButtonClick(v));
    }
    // ----------------------------------------------------------------------------------------------

    private static boolean isTransport(ServiceItem service) {
        // Case-insensitive check used by setupServices.
        return service.getType().equalsIgnoreCase("transporte");
    }

    // ----------------------------------------------------------------------------------------------
    private void showCashbackDialog() {
        // Shown for code 403; OK turns credits off through resetPaymentToMoney.
        if (!isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(ConfirmarActivity.this, R.style.AlertDialogTheme).create();
            dialog.setTitle(getString(R.string.activity_confirm_cashback_not_active_title));
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.activity_confirm_cashback_not_active_message));

            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.confirm_request_ok),
                    (dialogInterface, i) -> resetPaymentToMoney(dialogInterface, i));
            dialog.show();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private static boolean isTransportProvider(ServiceItem serviceItem) {
        return serviceItem.getType().equalsIgnoreCase("prestador-de-servico");
    }
    // ----------------------------------------------------------------------------------------------
    private void showCardExpiredDialog() {
        // A new dialog is built only when none is showing, so repeated 4998 errors do not stack
        // dialogs.
        if (cardExpiredDialog == null || !cardExpiredDialog.isShowing()) {
            cardExpiredDialog = new AlertDialog.Builder(ConfirmarActivity.this)
                    .create();
            cardExpiredDialog.setCancelable(false);
            cardExpiredDialog.setMessage(getString(R.string.payment_card_expired_message));
            cardExpiredDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.utils_bt_ok),
                    (dialog, which) -> dismissCardExpiredDialog(dialog, which));
            cardExpiredDialog.show();
        }
    }
    // ----------------------------------------------------------------------------------------------
    private static boolean isDelivery(ServiceItem serviceItem) {
        return serviceItem.getType().equalsIgnoreCase("entrega");
    }
    // ----------------------------------------------------------------------------------------------
    private void showChangePassengerSheet() {

        // Builds the sheet only when none is showing. The selected country lives in a one-element
        // array so the listeners below can change it, and it starts at the first configured
        // country.
        if (passengerSheet == null || !passengerSheet.isShowing()) {
            this.passengerSheet = new BottomSheetDialog(this);
            this.passengerSheet.setContentView(R.layout.activity_change_passenger);

            ImageButton backPress = this.passengerSheet.findViewById(R.id.backPress);

            TextInputEditText phoneInput = this.passengerSheet.findViewById(R.id.txtPhoneInput);
            TextInputEditText nameInput = this.passengerSheet.findViewById(R.id.txtNameInput);

            AutoCompleteTextView autoCompleteTextView = this.passengerSheet.findViewById(R.id.autoCompleteCountry);
            CardView btnConfirm = this.passengerSheet.findViewById(R.id.btnConfirm);

            final List<Country> countryList = this.userPreferences.getCountrySettings().getCountries();
            List<String> countryStringList = new ArrayList<>();
            Country[] selectedCountry = {countryList.get(0)};

            if (phoneInput != null) {
                // The first country's mask is applied before the user picks one.
                setupPhoneMask(selectedCountry[0].getPhoneMask(), phoneInput);
            }

            for (Country country : countryList) {
                countryStringList.add(country.getName());
            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.dropdown_item_country, countryStringList);

            if (autoCompleteTextView != null) {
                autoCompleteTextView.setAdapter(adapter);
                autoCompleteTextView.setText(selectedCountry[0].getName(), false);

                autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Choosing a country swaps the phone mask and clears the number.
                        selectedCountry[0] = countryList.get(i);
                        setupPhoneMask(selectedCountry[0].getPhoneMask(), phoneInput);
                    }
                });

                autoCompleteTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        autoCompleteTextView.showDropDown();
                    }
                });
            }

            if (backPress != null) {
                backPress.setOnClickListener(v -> dismissChangePassengerSheet(v));
            }

            // An empty phone field takes focus when the sheet opens.
            if (phoneInput.length() == 0) {
                phoneInput.requestFocus();
            }

            if (btnConfirm != null) {
                // Confirm validates and saves through savePassengerInfo.
                btnConfirm.setOnClickListener(v ->
                        savePassengerInfo(phoneInput, nameInput, selectedCountry, v));
            }

            passengerSheet.show();
        }
    }

    private void configureTab(boolean hasTransportService, TabLayout.Tab tab, int position) {
        // Called by TabLayoutMediator for each page; a null title leaves the tab without text.
        tab.setText(getTabTitle(position, hasTransportService));
    }
    // ----------------------------------------------------------------------------------------------
    private void onPaymentMethodClick(View paymentButton) {
        openMethodPayment(paymentButton);
    }

    public void openMethodPayment(final View v) {
        // Opens WalletActivity as a method picker, passing the origin coordinates when known.
        // onActivityResult handles the result under paymentRequestCode.
        Intent intent = new Intent(ConfirmarActivity.this, WalletActivity.class);
        LatLng loc = originPlace.getLatLng();
        if (loc != null) {
            intent.putExtra("lat", loc.latitude);
            intent.putExtra("lng", loc.longitude);
        }
        intent.putExtra("backToSelect", true);
        startActivityForResult(intent, paymentRequestCode);
    }
    // ----------------------------------------------------------------------------------------------
    public void cancelRaceTasks() {
        Log.d(TAG, "cancelTasksRace:");
        // Resets the search UI: the back button is shown, the cancel and continue layouts hidden,
        // the sliding panel hidden and disabled, and the chronometer stopped.
        backButton.setVisibility(View.VISIBLE);

        cancelSearchLayout.setVisibility(View.GONE);
        continueLayout.setVisibility(View.GONE);

        newRaceAnimation.setVisibility(View.GONE);

        if (!isFinishing() && !isDestroyed()) {
            if (accelerateSearchContainer != null) {
                accelerateSearchContainer.setVisibility(View.GONE);
                searchingDriverText.setGravity(Gravity.CENTER);
                searchInfoContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }

        slidingUpPanelLayout.setCoveredFadeColor(Color.TRANSPARENT);
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        slidingUpPanelLayout.setEnabled(false);

        chronometer.stop();

        // if page destroyed, doesn't execute anything below, leave to handle in another activity
        if (isFinishing()) {
            return;
        }

        // A searching dialog is closed and dropped so a later search can show a new one.
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
            searchDialog = null;
        }

        // The poll task and its Timer are both cancelled and the references dropped, so a later
        // start builds new ones.
        if (taskRequestAceitar != null) {
            Log.d(TAG, "taskRequestAceitar is not null");
            taskRequestAceitar.cancel();
            taskRequestAceitar = null;
        }

        if (scheduleStatusRace != null) {
            Log.d(TAG, "scheduleStatusRace is not null");
            scheduleStatusRace.purge();
            scheduleStatusRace.cancel();
            scheduleStatusRace = null;
        }
        // All notifications of this app are removed, the searching one included.
        notificationManager.cancelAll();
    }

    // ----------------------------------------------------------------------------------------------
    public void startTrafficActivity() {
        Log.d(TAG, "startTrafficActivity:");
        // Stops the search and closes any running TrafficCorrida so only the new one remains. It
        // then marks the ride as in progress in preferences, pins the race locally and opens the
        // traffic screen once pinning finishes.
        cancelRaceTasks();
        if (TrafficCorrida.isActive) {
            TrafficCorrida.instance.finish();
        }

        if (currentRace != null) {
            // An accelerated race logs its own event before the screen changes.
            if (currentRace.isAccelerated()) {
                Analytics.Companion.logEvent("ride_accelerate_accepted", new HashMap<>());
            }

            Log.d(TAG, "startTrafficActivity rideId:"
                    + currentRace.getObjectId());

            app.getPreferences().setRequestingRace(false);
            app.getPreferences().setInRide(true);
            app.getPreferences().setRaceStatus(RaceStatus.ACCEPTED);

            app.getPreferences().setRideFinished(false);


            currentRace.pinInBackground(
                    e -> openTrafficRace(e)
            );
        }
    }
}
