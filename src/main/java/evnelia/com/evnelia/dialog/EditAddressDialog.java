/*
 * Edits an address one field at a time and sends it to the server. onCreateView builds one
 * EditText per address field, and saveAddress copies the texts back by the same index before
 * posting from an AsyncTask. The address survives recreation as JSON in the instance state. The
 * host MainActivity supplies the customer id and receives the refreshed address list, which it
 * stores in preferences. After a successful save every open DeliveryAddressDialog is told to
 * reload.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.blueplustechnologies.core.model.Address;
import com.blueplustechnologies.core.model.AddressField;
import com.blueplustechnologies.core.service.api.v1.AddressService;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;

/**
 * Full-screen dialog with one box per address field. Saving updates an address that has an id
 * and creates one for the customer otherwise, then reloads the customer's addresses and refreshes
 * every open delivery address list.
 */
@SuppressLint("ValidFragment")
public class EditAddressDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Assigned in onCreateView, so after recreation it points at the new MainActivity.
     */
    private MainActivity activity;
    private Address address;
    private ImageView imgBack;
    private Button btnSave;
    /**
     * Parallel to address.getAddressFields(): the box at index i edits field i.
     */
    private List<EditText> edtFields = new ArrayList<EditText>();
    private ProgressDialog mProgressBar;
    private CheckConnectInternet checkConnectInternet;

    /**
     * The framework uses this constructor to recreate the dialog, and onCreate then takes the
     * address from the saved state.
     */
    public EditAddressDialog() {
    }

    public EditAddressDialog(Address address) {
        this.address = address;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the address passed to the other constructor is gone, so it is rebuilt
        // from the JSON saved below.
        if (savedInstanceState != null) {
            address = new Gson().fromJson(savedInstanceState.getString("address"), Address.class);
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("address", new Gson().toJson(address));
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() returns null when the fragment is shown embedded rather than as a dialog.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity, whose customer and saveCustomer the save
        // relies on.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_edit_address, container, false);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        btnSave = (Button) view.findViewById(R.id.btn_save);
        LinearLayout lnFields = (LinearLayout) view.findViewById(R.id.ln_fields);
        // The hint shows the field name and the text shows the current value, so the empty fields
        // of a new address display their names.
        for (AddressField addressField : address.getAddressFields()) {
            EditText edtField = new EditText(activity);
            edtField.setHint(addressField.getFieldName());
            edtField.setText(addressField.getFieldValue());
            lnFields.addView(edtField);
            edtFields.add(edtField);
        }
        imgBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == btnSave) {
            // The connection is checked before anything is copied, so with no connection the
            // address values stay as they were.
            if (checkConnectInternet.checkMobileInternetConnect()) {
                saveAddress();
            } else {
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void saveAddress() {
        int i = 0;
        // Copies by position, which relies on the fields iterating in the same order as when the
        // boxes were built.
        for (AddressField addressField : address.getAddressFields()) {
            addressField.setFieldValue(edtFields.get(i++).getText().toString());
        }
        mProgressBar = new ProgressDialog(activity);
        // Not cancelable, so the user cannot act on the dialog while the request runs.
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.updating));
        mProgressBar.show();

        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        // Read on the main thread before the task starts, so the background work does not touch
        // the activity for it.
        final Integer customerId = activity.customer.getId();
        new AsyncTask<Void, Void, Collection<Address>>() {
            @Override
            protected Collection<Address> doInBackground(Void... params) {
                Collection<Address> addresses = null;
                try {
                    // An address with an id is updated. One without an id, such as the one built
                    // by MainActivity.onChooseArea, is created for the customer.
                    if (address.getId() != null) {
                        addressService.updateAddress(address);
                    } else {
                        addressService.createAddress(customerId, address);
                    }
                    // Fetches the customer's list again after the change, so the client copy
                    // matches the server.
                    addresses = addressService.findAddresses(0, 20, customerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(Collection<Address> addresses) {
                mProgressBar.cancel();
                if (addresses != null) {
                    // The list is replaced and persisted before the open delivery lists are
                    // refreshed.
                    activity.customer.setAddresses(addresses);
                    activity.saveCustomer();
                    for (DeliveryAddressDialog dialog : DeliveryAddressDialog.getInstances()) {
                        dialog.addAddress();
                    }
                    Toast.makeText(activity, getString(R.string.address_saved), Toast.LENGTH_LONG).show();
                    // The dialog is dismissed only on success. On failure the typed values stay in
                    // the boxes for another try.
                    dismiss();
                } else {
                    Toast.makeText(activity, getString(R.string.address_save_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
