/*
 * Shows a full-screen dialog that lists the cities, lets the user narrow them by typing, and
 * passes the tapped city on. When the view is created it shows the cities the activity has cached,
 * then, if the device reports a connection, it loads the list on a background task and stores any
 * non-empty result in the dialog and the activity alike. The adapter draws rows from cities, and
 * its filter matches against filteredData and puts the matches back into cities, so a search
 * narrows the rows while filteredData keeps the full set. The new-address flag decides whether a
 * tap goes to the shared listener or to the activity, and it is kept across recreation in the
 * saved state.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blueplustechnologies.core.model.City;
import com.blueplustechnologies.core.service.api.v1.CityService;
import com.ordertiger.R;

import java.util.Collection;
import java.util.LinkedList;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.ChooseCityAreaListener;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

public class SelectCityDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private ListView listView;
    private ImageView imgBack;
    /**
     * Rows the adapter shows: the activity's cache, then the loaded list, then each search result.
     * getCount counts null as zero rows.
     */
    private Collection<City> cities = new LinkedList<City>();
    private RelativeLayout layoutLoading;
    private SelectCityAdapter adapter;
    private CheckConnectInternet checkConnectInternet;
    private EditText edtSearch;
    /**
     * The complete list: the activity's cached cities, then those of the last successful load.
     * Filtering always starts from here, so a shorter search can widen the results again.
     */
    private Collection<City> filteredData = new LinkedList<City>();
    private int positionSelect;
    /**
     * When true a tapped city goes to ChooseCityAreaListener, otherwise to the activity's setCity.
     */
    boolean isNewAddress = false;

    /**
     * Called by the framework on recreation; isNewAddress is then restored in onCreate.
     */
    public SelectCityDialog() {
    }

    /**
     * The flag reaches a recreated instance only through the bundle written in
     * onSaveInstanceState.
     */
    @SuppressLint("ValidFragment")
    public SelectCityDialog(boolean isNewAddress) {
        this.isNewAddress = isNewAddress;
    }

    private FrameLayout frTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a first creation, so the value from the constructor stands.
        if (savedInstanceState != null) {
            isNewAddress = savedInstanceState.getBoolean("isNewAddress");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads.
        outState.putBoolean("isNewAddress", isNewAddress);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is made full-screen, untitled, transparent and resizing for the keyboard
        // before the inflated view becomes the dialog's content.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity = (MainActivity) getActivity();
        // The same collection object as the activity's, not a copy, so the cached cities show at
        // once and a search has data before any load.
        cities = activity.cities;
        filteredData = activity.cities;
        View view = inflater.inflate(R.layout.dialog_select_city_area, container, false);
        frTitle = (FrameLayout) view.findViewById(R.id.title);
        listView = (ListView) view.findViewById(R.id.list_view);
        adapter = new SelectCityAdapter();
        listView.setAdapter(adapter);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        layoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
        edtSearch = (EditText) view.findViewById(R.id.edt_search);
        checkConnectInternet = new CheckConnectInternet(activity);
        // Without a connection the overlay is hidden and the cached list stays visible, because
        // getCity, which hides the list, is not called.
        if (checkConnectInternet.checkMobileInternetConnect()) {
            getCity();
        } else {
            Toast.makeText(activity, "Internet not available", Toast.LENGTH_LONG).show();
            layoutLoading.setVisibility(View.GONE);
        }
        // Runs after the adapter is built, since the search takes that adapter's filter.
        evenSearch();
        imgBack.setOnClickListener(this);

        if ("BRAND ALPHA".equals("BRAND BRAVO")) {
            Util.overrideFonts(activity, view);
        }
        if ("BRAND ALPHA".equals("BRAND CHARLIE")) {
            Util.overrideFontsBodoni(activity, view);
        }
        if ("BRAND ALPHA".equals("BRAND DELTA")) {
            Util.overrideFontsBaskerville(activity, view);
        }

        return view;
    }

    /**
     * Each text change starts a new filter pass over the full city list. The one filter runs them
     * in order, so the last text typed gives the list shown.
     */
    private void evenSearch() {
        final Filter filter = adapter.getFilter();
        edtSearch.addTextChangedListener(new android.text.TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The filter matches on a worker thread and publishes on the UI thread, as
                // Android's Filter does, so keystrokes do not wait for matching.
                filter.filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The back image is the only view registered with this listener; rows handle their own
        // taps.
        if (v == imgBack) {
            dismiss();
        }
    }

    /**
     * The list is invisible until the response arrives. An empty or failed response shows a toast
     * and the cached list.
     */
    private void getCity() {
        listView.setVisibility(View.INVISIBLE);
        final CityService cityService = new CityService();
        cityService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<City>>() {

            @Override
            protected Collection<City> doInBackground(Void... params) {
                // Left null when the request throws; onPostExecute then shows the error toast.
                Collection<City> cities = null;

                if ("BRAND ALPHA".equals("BRAND ECHO") || "BRAND ALPHA".equals("BRAND BRAVO")) {
                    try {
                        // The request uses fixed arguments, so every load asks for the same list.
                        cities = cityService.getCitiesFromCountryAndCompany(1, 74);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        cities = cityService.getCitiesFromCountryAndCompany(1, 74);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                return cities;
            }

            protected void onPostExecute(Collection<City> cities) {
                // On the UI thread the list is made visible in all cases, and the data changes
                // only when the result has at least one city.
                listView.setVisibility(View.VISIBLE);
                if (cities != null) {
                    // An empty result counts as an error, so the cached cities stay rather than an
                    // empty list.
                    if (cities.size() > 0) {
                        layoutLoading.setVisibility(View.GONE);
                        setListCity(cities);
                    } else {
                        Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                        layoutLoading.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                    layoutLoading.setVisibility(View.GONE);
                }
            }

        }.execute();
    }

    private void setListCity(Collection<City> cities) {
        // tmpCities becomes the full list, the shown list and the activity's cache below.
        Collection<City> tmpCities = cities;

        if ("BRAND ALPHA".equals("BRAND GOLF")) {
            for(City city : cities){
                if(city.getCity().equals("West Sussex")){
                    tmpCities = new LinkedList<City>();
                    tmpCities.add(city);
                }
            }
        }

        // After this, a reopened dialog starts from the loaded cities. Text typed before the load
        // finished stops narrowing the rows until it changes again, because cities is set
        // unfiltered.
        filteredData = tmpCities;
        this.cities = tmpCities;
        activity.cities = tmpCities;
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Draws rows from the dialog's cities field and provides the search filter; it keeps no list
     * of its own and reads the dialog's fields directly.
     */
    private class SelectCityAdapter extends BaseAdapter implements Filterable {
        private RadioButton mSelectedRB;
        /**
         * Last tapped row position; -1 means nothing has been tapped.
         */
        private int mSelectedPosition = -1;

        public SelectCityAdapter() {
        }

        @Override
        public int getCount() {
            return (cities == null ? 0 : cities.size());
        }

        @Override
        public City getItem(int position) {
            // Because Collection cannot be indexed, an array is built on each call; position must
            // be below getCount.
            return (City) cities.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;
            // Inflates only when no recycled row is offered; a reused row gets its holder back
            // from its tag.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.item_city_area, parent, false);
                holder.lnContainer = (LinearLayout) view.findViewById(R.id.ln_container);
                holder.tvCityName = (TextView) view.findViewById(R.id.tv_city_area_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if ("BRAND ALPHA".equals("BRAND BRAVO")) {
                Util.overrideFonts(activity, view);
            }
            if ("BRAND ALPHA".equals("BRAND CHARLIE")) {
                Util.overrideFontsBodoni(activity, view);
            }
            if ("BRAND ALPHA".equals("BRAND DELTA")) {
                Util.overrideFontsBaskerville(activity, view);
            }
            // Avoids looking up a row when there are no cities.
            if (cities.size() > 0) {
                City city = getItem(position);

                // intLanguage 2 shows getName2, 3 shows getName3, and anything else getName1, the
                // same choice the filter makes, so matches agree with the displayed text.
                if (activity.intLanguage == 2) {
                    holder.tvCityName.setText(city.getName2());
                } else if (activity.intLanguage == 3) {
                    holder.tvCityName.setText(city.getName3());
                } else {
                    holder.tvCityName.setText(city.getName1());
                }
            }
            // Rebinding attaches a fresh listener that captures this row's position. The city is
            // read from cities at tap time, so after a search the index refers to the filtered
            // list; for example, row 0 is the first match.
            holder.lnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != mSelectedPosition && mSelectedRB != null) {
                        mSelectedRB.setChecked(false);
                    }
                    mSelectedPosition = position;
                    City city = (City) cities.toArray()[position];
                    // isNewAddress decides who receives the city, and the dialog closes afterwards
                    // in both cases.
                    if (isNewAddress) {
                        ChooseCityAreaListener.getIntance().chooseAddress(city);
                    } else {
                        activity.setCity(city);
                    }
                    dismiss();
                }
            });

            return view;
        }

        class ViewHolder {
            LinearLayout lnContainer;
            TextView tvCityName;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Only cities is swapped; filteredData still holds every city for the next
                    // pass.
                    cities = (Collection<City>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();
                    Collection<City> FilteredArrayNames = new LinkedList<City>();

                    // Match names against the constraint, both lowercased and with whitespace removed.
                    constraint = constraint.toString().replaceAll("\\s+", "").toLowerCase();
                    // Example: the typed text "san  j" becomes "sanj", and the name "San Jose"
                    // becomes "sanjose", which contains it, so that city is kept.
                    for (int i = 0; i < filteredData.size(); i++) {
                        City dataNames = (City) filteredData.toArray()[i];
                        String dataName = null;
                        if (activity.intLanguage == 2) {
                            dataName = dataNames.getName2();
                        } else if (activity.intLanguage == 3) {
                            dataName = dataNames.getName3();
                        } else {
                            dataName = dataNames.getName1();
                        }

                        if (dataName.replaceAll("\\s+", "").toLowerCase().contains(constraint.toString())) {
                            FilteredArrayNames.add(dataNames);
                        }
                    }

                    // Only values is read by publishResults; count is set to match it.
                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;

                    return results;
                }

            };

            return filter;
        }
    }
}
