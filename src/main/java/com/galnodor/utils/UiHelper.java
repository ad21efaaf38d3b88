/*
 * Static helpers for screens: colour and number formatting, connectivity checks, snackbars,
 * alerts, notifications, sign-out, random ids, and conversion of backend data into map points and
 * ServiceItem objects. The only shared state is one SecureRandom. The converters read only what
 * the backend sent, and dbl fills absent numbers with 0.0.
 */
package com.galnodor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.galnodor.models.ServiceItem;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.mova.pax.R;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import messages.StringResolver;

public final class UiHelper {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private UiHelper() {}

    /**
     * Scales the colour's own alpha while red, green and blue stay the same; for example, 255 with
     * 0.5 becomes round(127.5) = 128.
     */
    public static int applyAlpha(int color, float alpha) {
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both read as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showSnackbar(Activity activity, String text, int bgColor, int textColor) {
        Snackbar bar = Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
        bar.getView().setBackgroundColor(bgColor);
        bar.setTextColor(textColor);
        bar.show();
    }

    public static void clearNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void logout(Context context) {
        ParseUser.logOut();
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        // Each character is drawn uniformly from the 62 letters and digits in CHARS, and a length
        // of 0 gives an empty string.
        for (int i = 0; i < length; i++) sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }

    public static StringResolver getServiceMessages(Context context, ServiceItem item) {
        return new StringResolver(context, item);
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context, R.style.AlertDialogTheme).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Points as the backend sends them: {latitude, longitude} maps, [lat, lng] lists or GeoPoints. */
    public static List<LatLng> toLatLngList(ArrayList points) {
        if (points == null) return null;
        List<LatLng> list = new ArrayList<>();
        // Elements of any other type are skipped. A list element reads index 0 as latitude and
        // index 1 as longitude.
        for (Object p : points) {
            if (p instanceof ParseGeoPoint) {
                list.add(new LatLng(((ParseGeoPoint) p).getLatitude(), ((ParseGeoPoint) p).getLongitude()));
            } else if (p instanceof Map) {
                list.add(new LatLng(num(((Map) p).get("latitude")), num(((Map) p).get("longitude"))));
            } else if (p instanceof List) {
                list.add(new LatLng(num(((List) p).get(0)), num(((List) p).get(1))));
            }
        }
        return list;
    }

    private static double num(Object o) {
        // Converts through text, so Integer 5, Double 5.0 and the String "5" all give 5.0. A null
        // becomes "null", and parseDouble then throws NumberFormatException.
        return Double.parseDouble(String.valueOf(o));
    }

    public static String formatDistance(Double km) {
        // Uses one decimal with a comma, so 12.34 becomes "12,3".
        return String.format(new Locale("pt", "BR"), "%.1f", km);
    }

    /** A Servicos row read the way ConfirmarActivity.parseServices reads its service object. */
    public static ServiceItem toServiceItem(ParseObject service) {
        ServiceItem item = new ServiceItem();
        if (service.has("icone")) item.setIconUrl(service.getParseFile("icone").getUrl());
        Map transport = service.getMap("objectTransport");
        // Without an objectTransport map, the size, weight, value and showMessage settings stay at
        // ServiceItem's defaults.
        if (transport != null) {
            item.setMaxHeight(dbl(transport.get("maximumHeight")));
            item.setMaxWeight(dbl(transport.get("maximumWeight")));
            item.setMaxWidth(dbl(transport.get("maximumWidth")));
            item.setMaxValue(dbl(transport.get("maximumValue")));
            // A missing showMessage reads as the text "null" and so becomes false.
            item.setShowMessage(Boolean.parseBoolean(String.valueOf(transport.get("showMessage"))));
        }
        if (service.has("iconBase64")) item.setIconBase64(service.getString("iconBase64"));
        String mapIcon = service.getString("mapIcon");
        // An empty mapIcon is treated like a missing one and is not set.
        if (mapIcon != null && !mapIcon.isEmpty()) item.setMapIcon(mapIcon);
        if (service.has("description")) item.setDescription(service.getString("description"));
        item.setName(service.getString("nome"));
        item.setActive(service.getBoolean("ativo"));
        Map tipo = service.getMap("tipo");
        if (tipo != null) {
            item.setType((String) tipo.get("tipo"));
            item.setVehicle((String) tipo.get("veiculo"));
        }
        item.setId(service.getObjectId());
        return item;
    }

    private static Double dbl(Object o) {
        // A missing transport limit becomes 0.0 rather than reaching num.
        return o == null ? 0.0 : num(o);
    }
}
