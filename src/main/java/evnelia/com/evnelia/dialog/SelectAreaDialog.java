/*
 * Shows a full-screen dialog that lists the areas of one city, lets the user narrow the list by
 * typing, and passes the tapped area on. When the view is created it first shows the areas the
 * activity already holds. Then, if the device reports a connection, it fetches the city's areas on
 * a background task, and a non-empty result replaces both the dialog's list and the activity's
 * list. The inner adapter draws rows from the field areas, while its filter reads filteredData and
 * writes its matches back into areas, so the two fields start as one collection and split once a
 * search runs. The city id and the new-address flag come from the constructor and survive
 * recreation through the saved-state bundle.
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

import com.blueplustechnologies.core.model.Area;
import com.blueplustechnologies.core.service.api.v1.AreaService;
import com.ordertiger.R;

import java.util.Collection;
import java.util.LinkedList;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.ChooseCityAreaListener;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

public class SelectAreaDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private ListView listView;
    private TextView tvTitle;
    private ImageView imgBack;
    /**
     * The rows the adapter shows: first the activity's cached collection, then the loaded one, and
     * after a search the filter's result. getCount treats null as an empty list.
     */
    private Collection<Area> areas = new LinkedList<Area>();
    private RelativeLayout layoutLoading;
    private SelectAreaAdapter adapter;
    private CheckConnectInternet checkConnectInternet;
    private EditText edtSearch;
    /**
     * The complete list: the activity's cached areas, then those of the last successful load.
     * Filtering always reads from here, so deleting search text can bring back rows that an
     * earlier, narrower search removed.
     */
    private Collection<Area> filteredData = new LinkedList<Area>();
    private int positionSelect;
    /**
     * City whose areas are requested; it is written to the saved state so that a dialog rebuilt
     * through the no-argument constructor still asks for the same city.
     */
    private int cityId;
    /**
     * Chooses where a tapped area goes: the shared ChooseCityAreaListener when true, the
     * activity's setArea when false.
     */
    private boolean isNewAddress;

    /**
     * Used by the framework when it recreates the fragment; cityId and isNewAddress then come from
     * the bundle read in onCreate.
     */
    public SelectAreaDialog() {
    }

    /**
     * These values reach a recreated instance only through the bundle that onSaveInstanceState
     * writes.
     */
    @SuppressLint("ValidFragment")
    public SelectAreaDialog(Integer cityId, boolean isNewAddress) {
        this.cityId = cityId;
        this.isNewAddress = isNewAddress;
    }

    private FrameLayout frTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a first creation, so the values set by the constructor are kept.
        if (savedInstanceState != null) {
            cityId = savedInstanceState.getInt("cityId");
            isNewAddress = savedInstanceState.getBoolean("isNewAddress");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones onCreate reads back.
        outState.putInt("cityId", cityId);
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
        // The window is set up here (resize for the keyboard, no title, transparent background,
        // full screen) before the inflated view becomes the dialog's content.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity = (MainActivity) getActivity();
        // Both fields point at the activity's own collection rather than a copy, so cached areas
        // appear at once and a search starts from them.
        areas = activity.areas;
        filteredData = activity.areas;
        View view = inflater.inflate(R.layout.dialog_select_city_area, container, false);
        frTitle = (FrameLayout) view.findViewById(R.id.title);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(activity.getResources().getString(R.string.select_area));
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        layoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
        listView = (ListView) view.findViewById(R.id.list_view);
        adapter = new SelectAreaAdapter();
        listView.setAdapter(adapter);
        edtSearch = (EditText) view.findViewById(R.id.edt_search);
        checkConnectInternet = new CheckConnectInternet(activity);
        // With no connection only the loading overlay is hidden; getArea, which hides the list, is
        // skipped, so the cached list stays visible.
        if (checkConnectInternet.checkMobileInternetConnect()) {
            getArea();
        } else {
            Toast.makeText(activity, "Internet not available", Toast.LENGTH_LONG).show();
            layoutLoading.setVisibility(View.GONE);
        }
        // Must run after the adapter is created, because evenSearch takes its filter from the
        // adapter.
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
     * Filtering starts on every text change, so each keystroke runs a new pass over the full list.
     * The one filter runs the passes in order, so the last text typed gives the list shown.
     */
    private void evenSearch() {
        final Filter filter = adapter.getFilter();
        edtSearch.addTextChangedListener(new android.text.TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Android's Filter runs performFiltering on a worker thread and publishResults on
                // the UI thread, so typing does not block while names are matched.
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
        // Only the back image is registered with this listener; row taps use the adapter's own
        // listeners.
        if (v == imgBack) {
            dismiss();
        }
    }

    /**
     * The list stays invisible but keeps its layout space until the result arrives. On an error or
     * an empty result the toast appears over the cached list.
     */
    private void getArea() {
        listView.setVisibility(View.INVISIBLE);
        final AreaService areaService = new AreaService();
        areaService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Area>>() {

            @Override
            protected Collection<Area> doInBackground(Void... params) {
                // Stays null when the call throws, and onPostExecute reports null as an error.
                Collection<Area> areas = null;

                if ("BRAND ALPHA".equals("BRAND ECHO") || "BRAND ALPHA".equals("BRAND BRAVO") || "BRAND ALPHA".equals("BRAND FOXTROT")) {
                    try {
                        // The request uses a fixed first argument and this dialog's cityId.
                        areas = areaService.getAreasFromCompanyAndCity(74, cityId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        areas = areaService.getAreasFromCompanyAndCity(74, cityId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return areas;
            }

            protected void onPostExecute(Collection<Area> areas) {
                // Runs on the UI thread. The list is shown again in every case, and only a
                // non-empty result replaces the data.
                listView.setVisibility(View.VISIBLE);
                if (areas != null) {
                    // An empty collection is handled like a failure, so the cached list is kept
                    // rather than emptied.
                    if (areas.size() > 0) {
                        setListArea(areas);
                        layoutLoading.setVisibility(View.GONE);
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

    /**
     * Points the full list, the shown list and the activity's cache at the loaded collection, so
     * the next dialog opens with it and later searches filter it. Text typed before the load
     * arrived no longer narrows the rows until the next keystroke, because areas is replaced
     * unfiltered.
     */
    private void setListArea(Collection<Area> areas) {
        filteredData = areas;
        this.areas = areas;
        activity.areas = areas;
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the rows from the enclosing dialog's areas field and supplies the search filter; it
     * reads and writes the dialog's fields directly and holds no list of its own.
     */
    private class SelectAreaAdapter extends BaseAdapter implements Filterable {

        private RadioButton mSelectedRB;
        /**
         * Position of the last tapped row, or -1 before any tap.
         */
        private int mSelectedPosition = -1;

        public SelectAreaAdapter() {
        }

        @Override
        public int getCount() {
            return (areas == null ? 0 : areas.size());
        }

        @Override
        public Area getItem(int position) {
            // Collection has no positional access, so each call builds an array to index into;
            // position must be below getCount.
            return (Area) areas.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;
            // A row is inflated only when the list has no recycled view to reuse; a recycled row
            // brings its holder back through its tag.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.item_city_area, parent, false);
                holder.lnContainer = (LinearLayout) view.findViewById(R.id.ln_container);
                holder.tvAreaName = (TextView) view.findViewById(R.id.tv_city_area_name);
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
            // Skips the lookup when the list is empty.
            if (areas.size() > 0) {
                Area area = getItem(position);

                // intLanguage picks the name field: 2 gives getName2, 3 gives getName3, and any
                // other value gives getName1. The filter uses the same rule, so a search matches
                // the text shown.
                if (activity.intLanguage == 2) {
                    holder.tvAreaName.setText(area.getName2());
                } else if (activity.intLanguage == 3) {
                    holder.tvAreaName.setText(area.getName3());
                } else {
                    holder.tvAreaName.setText(area.getName1());
                }
            }

            // A new listener is attached on each bind so that it captures this row's position. The
            // area is looked up in areas at tap time, so after a search position 0 is the first
            // match, not the first area overall.
            holder.lnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != mSelectedPosition && mSelectedRB != null) {
                        mSelectedRB.setChecked(false);
                    }
                    mSelectedPosition = position;
                    Area area = (Area) areas.toArray()[position];
                    // isNewAddress picks the receiver; the dialog closes in both cases.
                    if (isNewAddress) {
                        ChooseCityAreaListener.getIntance().chooseAddress(area);
                    } else {
                        activity.setArea(area);
                    }

                    dismiss();
                }
            });

            return view;
        }

        class ViewHolder {
            LinearLayout lnContainer;
            TextView tvAreaName;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Only areas is replaced; filteredData keeps the full list, so the next pass
                    // starts from every area again.
                    areas = (Collection<Area>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    Collection<Area> FilteredArrayNames = new LinkedList<Area>();

                    // Match names against the constraint, both lowercased and with whitespace removed.
                    constraint = constraint.toString().replaceAll("\\s+", "").toLowerCase();
                    // Example: the typed text " North Pa" becomes "northpa", and the name "North
                    // Park" becomes "northpark", which contains it, so that area is kept.
                    for (int i = 0; i < filteredData.size(); i++) {
                        Area dataNames = (Area) filteredData.toArray()[i];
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

                    // publishResults reads only values; count is filled in to match it.
                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;

                    return results;
                }
            };

            return filter;
        }
    }
}
