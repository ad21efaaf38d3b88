/*
 * Drives a ViewPager2 whose pages are lists of services, each list run by an inner Rows adapter.
 * setServiceTypes reads every cached service, sorts it into a transport or delivery page and
 * rebuilds the pages. One selectedId is shared by all pages, so selecting on any page moves the
 * highlight everywhere. Page changes arrive through a callback registered on the pager while
 * attached, and a tapped row reports its service to the activity listener.
 */
package pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galnodor.MobAppsApplication;
import com.galnodor.models.ServiceItem;
import com.galnodor.ui.adapter.ServiceSelectionListener;
import com.galnodor.utils.PriceFormatter;
import com.mova.pax.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One page per tab (transport first, then delivery), each a list of the cached services of its
 * kind. The items are loaded once per setServiceTypes, so a second tap delivers the same instance.
 */
public class ServicesPagerAdapter extends RecyclerView.Adapter<ServicesPagerAdapter.Holder> {

    private final Context context;
    private final ServiceSelectionListener<ServiceItem> listener;
    private final List<Rows> pages = new ArrayList<>();
    /**
     * Id of the highlighted service across all pages; it stays null until a page with items is
     * selected or a row is tapped.
     */
    private String selectedId;
    private final ViewPager2.OnPageChangeCallback follow = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            selectPageDefault(position);
        }
    };

    /**
     * The type bound requires the caller to be both a Context and a listener, so one object
     * supplies resources and receives callbacks.
     */
    public <A extends Context & ServiceSelectionListener<ServiceItem>> ServicesPagerAdapter(A activity) {
        context = activity;
        listener = activity;
    }

    public void setServiceTypes(boolean hasTransport, boolean hasDelivery) {
        List<ServiceItem> transport = new ArrayList<>();
        List<ServiceItem> delivery = new ArrayList<>();
        for (ServiceItem s : ServiceItem.Companion.loadFromDb(context, null)) {
            String type = s.getType();
            // Types are compared case-insensitively, so "ENTREGA" lands on delivery. A null type,
            // or any type outside the three known ones, appears on no page.
            if ("entrega".equalsIgnoreCase(type)) delivery.add(s);
            else if ("transporte".equalsIgnoreCase(type) || "prestador-de-servico".equalsIgnoreCase(type)) transport.add(s);
        }
        pages.clear();
        // Transport always comes before delivery, and a tab turned off yields no page, so delivery
        // can sit at position 0.
        if (hasTransport) pages.add(new Rows(transport));
        if (hasDelivery) pages.add(new Rows(delivery));
        // Highlights the first service of page 0 without calling the listener; only a tap calls
        // it.
        selectPageDefault(0);
        notifyDataSetChanged();
    }

    /** The screen selects the first service of a page when the page changes: the highlight follows. */
    private void selectPageDefault(int position) {
        // A position past the last page, or an empty page, leaves the current selection untouched.
        if (position < pages.size() && !pages.get(position).items.isEmpty()) {
            select(pages.get(position).items.get(0).getId());
        }
    }

    private void select(String id) {
        selectedId = id;
        // Every page rebinds, because the previous highlight may sit on another page.
        for (Rows r : pages) r.notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // ViewPager2 hosts its adapter in an inner RecyclerView, so that view's parent is the
        // pager the callback must be registered on.
        if (recyclerView.getParent() instanceof ViewPager2) {
            ((ViewPager2) recyclerView.getParent()).registerOnPageChangeCallback(follow);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        if (recyclerView.getParent() instanceof ViewPager2) {
            ((ViewPager2) recyclerView.getParent()).unregisterOnPageChangeCallback(follow);
        }
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView list = (RecyclerView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.page_services, parent, false);
        list.setLayoutManager(new LinearLayoutManager(parent.getContext()));
        return new Holder(list);
    }

    /**
     * Each page view is a RecyclerView from page_services, and binding gives it that page's Rows
     * adapter.
     */
    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ((RecyclerView) holder.itemView).setAdapter(pages.get(position));
    }

    /**
     * Plain holder shared by the pager and by Rows, both of which read everything through
     * itemView.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    /** The rows of one page: name and price; a tap selects the service. */
    private class Rows extends RecyclerView.Adapter<Holder> {
        final List<ServiceItem> items;

        Rows(List<ServiceItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_service, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            ServiceItem item = items.get(position);
            View row = holder.itemView;
            ((TextView) row.findViewById(R.id.res_service_name)).setText(item.getName());
            // The currency comes from the country in UserPreferences at bind time, so a rebind
            // picks up a country change.
            String currency = ((MobAppsApplication) context.getApplicationContext())
                    .getPreferences().getCountry().getCurrencySymbol();
            ((TextView) row.findViewById(R.id.res_service_price)).setText(item.isManual()
                    ? context.getString(R.string.res_price_manual)
                    : PriceFormatter.format(item.getFinalPrice(), currency, context));
            // Highlights the row whose id equals selectedId, read at bind time.
            row.setSelected(Objects.equals(item.getId(), selectedId));
            row.setOnClickListener(v -> {
                // Updates the highlight on every page before the listener hears of the tap.
                select(item.getId());
                listener.onServiceSelected(item);
            });
        }
    }
}
