/*
 * Shows a full-screen list of a customer's delivery addresses. From the list the user can open one
 * for editing, ask the host activity to add a new one, or delete one on the server. A delete goes
 * through a confirmation alert, then deleteAddress, and on a 204 reply findAddresses reloads the
 * list. The reload updates the activity's customer, this dialog's customer, the adapter and the
 * stored preferences. The dialog keeps its own Customer, and a static list of live instances lets
 * other code reach open dialogs, for example to call addAddress.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blueplustechnologies.core.model.Address;
import com.blueplustechnologies.core.model.AddressField;
import com.blueplustechnologies.core.model.Customer;
import com.blueplustechnologies.core.service.api.v1.AddressService;
import com.google.gson.Gson;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

/**
 * Suppressed because the class has a non-default constructor, which the framework does not use
 * when it recreates the fragment; customer is then restored in onCreate instead.
 */
@SuppressLint("ValidFragment")
public class DeliveryAddressDialog extends DialogFragment implements View.OnClickListener{
    /**
     * Host activity, set in onCreateView; list building, the delete flow and reloading all read
     * its customer through this reference.
     */
    private MainActivity activity;
    private DeliveryAddressAdapter adapter;
    /**
     * This dialog's copy of the customer whose addresses are listed; it must be non-null before
     * onCreateView runs.
     */
    private Customer customer;
    private FrameLayout frTitle;
    private ListView listView;
    private ImageView imgBack;
    private Button btnAddNewAddress;
    /**
     * Shared by deleteAddress and findAddresses: deleteAddress creates and shows it, and whichever
     * callback ends the flow cancels it.
     */
    private ProgressDialog mProgressBar;
    private RelativeLayout layoutLoading;
    private CheckConnectInternet checkConnectInternet;
    /**
     * Registry of dialogs between onCreate and onDestroy/onDetach; removing twice is harmless
     * because List.remove on an absent element just returns false.
     */
    private static List<DeliveryAddressDialog> instances = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment is built with the no-arg constructor, so customer is read back from
        // the JSON written by onSaveInstanceState.
        if (savedInstanceState != null) {
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        instances.add(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialized as JSON so the customer survives recreation without the model needing to be
        // Parcelable.
        outState.putString("customer", new Gson().toJson(customer));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    public DeliveryAddressDialog() {
    }

    public DeliveryAddressDialog(Customer customer) {
        this.customer = customer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity = (MainActivity) this.getActivity();
        View view = inflater.inflate(R.layout.dialog_delivery_address, container, false);
        frTitle = (FrameLayout) view.findViewById(R.id.title);
        listView = (ListView) view.findViewById(R.id.list_view);
        // The adapter starts with the same collection object the customer holds; updateAddressList
        // later replaces it with a copy.
        adapter = new DeliveryAddressAdapter(customer.getAddresses());
        listView.setAdapter(adapter);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        btnAddNewAddress = (Button) view.findViewById(R.id.btn_add_new_address);
        layoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
        checkConnectInternet = new CheckConnectInternet(activity);
        imgBack.setOnClickListener(this);
        btnAddNewAddress.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The address is picked by its position in the customer's collection iteration
                // order, which must match the adapter's order for the tapped row to open the right
                // address.
                new EditAddressDialog((Address) customer.getAddresses().toArray()[position]).show(activity.getSupportFragmentManager(), "");
                // Disabling the list for 2500 ms stops repeated taps from stacking several edit
                // dialogs; after the delay the list is re-enabled and this dialog closes, leaving
                // the edit dialog in front.
                listView.setEnabled(false);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setEnabled(true);
                        dismiss();
                    }
                }, 2500);
            }
        });

        // Company-specific fonts
        if ("CLIENT ALPHA".equals("CLIENT BRAVO")) {
            Util.overrideFonts(activity, view);
        }
        if ("CLIENT ALPHA".equals("CLIENT CHARLIE")) {
            Util.overrideFontsBodoni(activity, view);
        }
        if ("CLIENT ALPHA".equals("CLIENT DELTA")) {
            Util.overrideFontsBaskerville(activity, view);
        }

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Live chat button is only shown for certain companies
        if (!"CLIENT ALPHA".equals("CLIENT ECHO") &&
                !"CLIENT ALPHA".equals("CLIENT FOXTROT") &&
                !"CLIENT ALPHA".equals("CLIENT GOLF") &&
                !"CLIENT ALPHA".equals("CLIENT HOTEL") &&
                !"CLIENT ALPHA".equals("CLIENT INDIA") &&
                !"CLIENT ALPHA".equals("CLIENT JULIET") &&
                !"CLIENT ALPHA".equals("CLIENT KILO") &&
                !"CLIENT ALPHA".equals("CLIENT LIMA") &&
                !"CLIENT ALPHA".equals("CLIENT MIKE")) {
            fab.setVisibility(View.GONE);
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, so only the two views registered with this listener in
        // onCreateView trigger an action.
        if (v == imgBack) {
            dismiss();
        } else if (v == btnAddNewAddress) {
            activity.openAddNewAddress();
        }
    }

    /**
     * Refreshes the list from the activity's customer, with no network call; the activity's
     * customer must already hold the new address, since both this dialog's customer and the
     * adapter are pointed at that collection.
     */
    public void addAddress() {
        Collection<Address> addresses = activity.customer.getAddresses();
        customer.setAddresses(addresses);
        adapter.updateAddressList(addresses);
    }

    private class DeliveryAddressAdapter extends BaseAdapter {
        private Collection<Address> addresses;

        public DeliveryAddressAdapter(Collection<Address> addresses) {
            this.addresses = addresses;
        }

        @Override
        public int getCount() {
            // A null collection is shown as an empty list instead of failing.
            return this.addresses == null ? 0 : this.addresses.size();
        }

        @Override
        public Address getItem(int position) {
            // The collection has no index access, so it is copied to an array on each call; the
            // position follows the collection's iteration order.
            return (Address) this.addresses.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Copies the given addresses into a new LinkedList, so later changes to the given
         * collection do not alter the adapter's list; a null argument makes addAll throw
         * NullPointerException.
         */
        public void updateAddressList(Collection<Address> newAddresses) {
            this.addresses = new LinkedList<>();
            this.addresses.addAll(newAddresses);
            notifyDataSetChanged();
        }

        /**
         * Caches the row's child views in the row's tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            LinearLayout lnContainer;
            TextView tvName;
            TextView tvPostCode;
            ImageView imgDelete;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                LayoutInflater layoutInflater = LayoutInflater.from(DeliveryAddressDialog.this.activity);
                view = layoutInflater.inflate(R.layout.item_delivery_address, parent, false);
                holder.lnContainer = (LinearLayout) view.findViewById(R.id.ln_container);
                holder.tvName = (TextView) view.findViewById(R.id.tv_address_name);
                holder.tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
                holder.imgDelete = (ImageView) view.findViewById(R.id.img_delete_address);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if ("CLIENT ALPHA".equals("CLIENT BRAVO")) {
                Util.overrideFonts(activity, view);
            }
            if ("CLIENT ALPHA".equals("CLIENT CHARLIE")) {
                Util.overrideFontsBodoni(activity, view);
            }
            if ("CLIENT ALPHA".equals("CLIENT DELTA")) {
                Util.overrideFontsBaskerville(activity, view);
            }
            activity.company.getAddressFieldRules();
            String title = "";
            String subTitle = "";
            // The first two non-empty fields form the title, the rest the subtitle
            for (int i = 0; i < getItem(position).getAddressFields().size(); i++) {
                final AddressField addressField = (AddressField) getItem(position).getAddressFields().toArray()[i];
                if (addressField.getFieldValue() != null && !addressField.getFieldValue().equals("")) {
                    if (i == 0 || i == 1) {
                        if (title.equals("")) {
                            title = addressField.getFieldValue();
                        } else {
                            title += ", " + addressField.getFieldValue();
                        }
                    } else {
                        if (subTitle.equals("")){
                            subTitle = addressField.getFieldValue();
                        } else {
                            subTitle += ", " + addressField.getFieldValue();
                        }
                    }

                }
            }
            // The subtitle goes into the name view and the title into the post-code view; the
            // English words Home, Apartment and Office are swapped for localized strings, so
            // "Home, NW1" shows the local word for home.
            holder.tvName.setText(subTitle.replace("Home", getResources().getString(R.string.home))
                                          .replace("Apartment", getResources().getString(R.string.apartment))
                                          .replace("Office", getResources().getString(R.string.office)));
            holder.tvPostCode.setText(title);
            // The listener captures the row position, and the item is looked up only when YES is
            // pressed, so it deletes whatever address is at that position at that moment.
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(activity);
                    // Not cancelable, so the user must choose YES or NO; NO just closes the alert.
                    builder.setMessage(getResources().getString(R.string.delete_address))
                            .setCancelable(false)
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int id) {
                                    deleteAddress(DeliveryAddressAdapter.this.getItem(position));
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            return view;
        }
    }

    /**
     * Returns the live static list itself, so callers see registrations and removals as they
     * happen.
     */
    public static List<DeliveryAddressDialog> getInstances() {
        return instances;
    }

    /**
     * Shows a blocking progress dialog, then deletes the address off the main thread through
     * AddressService.
     */
    private void deleteAddress(final Address item) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_delete));
        mProgressBar.show();
        AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Integer statusCode;
                try {
                    // Any exception is turned into a null status so onPostExecute can handle it on
                    // the main thread.
                    statusCode = addressService.deleteAddressByID(item.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    statusCode = null;
                }
                return statusCode;
            }

            @Override
            protected void onPostExecute(Integer statusCode) {
                if (statusCode != null) {
                    // Only 204 counts as success. Any other status shows an error and stops the
                    // progress dialog. A 204 leaves the progress dialog open for findAddresses to
                    // close after reloading.
                    if (statusCode != 204) {
                        Toast.makeText(activity, getResources().getString(R.string.alert_delete_error), Toast.LENGTH_LONG).show();
                        mProgressBar.cancel();
                    } else {
                        DeliveryAddressDialog.this.findAddresses();
                    }
                } else {
                    Toast.makeText(activity, "REPONSE ERROR", Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Reloads addresses after a successful delete and relies on mProgressBar having been created
     * by deleteAddress, since both result branches cancel it.
     */
    private void findAddresses() {
        AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Address>>() {
            @Override
            protected Collection<Address> doInBackground(Void... params) {
                Collection<Address> addresses;
                try {
                    // Fetches by the activity customer's id, with the arguments 0 and 20 passed as
                    // given; a failure yields null.
                    addresses = addressService.findAddresses(0, 20, activity.customer.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    addresses = null;
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(Collection<Address> addressList) {
                if (addressList !=null) {
                    // Both customer objects, the adapter and the stored copy are updated, so the
                    // activity, this dialog and later app starts see the same list.
                    activity.customer.setAddresses(addressList);
                    customer.setAddresses(addressList);
                    adapter.updateAddressList(addressList);
                    saveSharedPreferences(customer);
                    // The deleted message is shown here, after the reload succeeds, because this
                    // method runs only at the end of a delete.
                    Toast.makeText(activity, getResources().getString(R.string.alert_deleted), Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Stores the customer as JSON under the key "customer" in the default preferences; commit
     * writes synchronously on the calling thread, which here is the main thread.
     */
    private void saveSharedPreferences(Customer customer) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String jsonCustommer = gson.toJson(customer);
        prefsEditor.putString("customer", jsonCustommer);
        prefsEditor.commit();
    }
}
