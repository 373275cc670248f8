/*
 * Shows an editable form filled from a Customer, checks the fields, and on save writes the new
 * values into that customer. It then sends the customer to the profile update service on a worker
 * thread. On success it stores the customer the service returned as JSON in the default shared
 * preferences, closes itself and asks the host MainActivity to refresh. The customer is kept
 * across recreation as Gson JSON under the key "customer". onCreate restores it before
 * onCreateView fills the fields from it.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.blueplustechnologies.core.model.Customer;
import com.blueplustechnologies.core.service.api.v1.CustomerService;
import com.google.gson.Gson;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.regex.Pattern;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

/**
 * The lint check is silenced because of the one-argument constructor. When the system recreates
 * the fragment it uses the no-argument one, so the customer then comes only from the saved
 * instance state.
 */
@SuppressLint("ValidFragment")
public class UserInfoDialog extends DialogFragment implements View.OnClickListener {
    private FrameLayout frTitle;
    private ImageView imgBack;
    private Button btnSave;
    private TextInputLayout tilEmail;
    private TextInputLayout tilFirstName;
    private TextInputLayout tilLastName;
    private TextInputLayout tilPhone;
    private EditText edtFirstName;
    private EditText edtLastName;
    private EditText edtEmail;
    private EditText edtPhone;
    private MainActivity activity;
    private CheckConnectInternet checkConnectInternet;

    /**
     * These four fields hold the text read from the inputs when save passes validation, and
     * updateUser copies them into the customer.
     */
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private ProgressDialog mProgressBar;
    /**
     * This is the customer shown and edited. It comes from the constructor or from saved state,
     * and updateUser changes it in place before sending it.
     */
    private Customer customer;

    public UserInfoDialog() {
    }

    public UserInfoDialog(Customer customer) {
        this.customer = customer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation customer is null until it is parsed back from the JSON written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole customer is saved, including any values updateUser has already written into
        // it.
        outState.putString("customer", new Gson().toJson(customer));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is shown as a plain view rather than a dialog,
        // so the window animation is set only when it is a dialog.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, or this cast throws. The reference is used later for
        // the connectivity check, toasts, preferences and setUserDetail.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);

        View view = inflater.inflate(R.layout.dialog_user_info, container, false /*attachToRoot*/);
        init(view);
        return view;
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        btnSave = (Button) view.findViewById(R.id.btn_save);

        edtFirstName = (EditText) view.findViewById(R.id.edt_first_name);
        edtLastName = (EditText) view.findViewById(R.id.edt_last_name);
        edtEmail = (EditText) view.findViewById(R.id.edt_email);
        edtPhone = (EditText) view.findViewById(R.id.edt_phone);

        tilEmail = (TextInputLayout) view.findViewById(R.id.text_input_email);
        tilFirstName = (TextInputLayout) view.findViewById(R.id.text_input_first_name);
        tilLastName = (TextInputLayout) view.findViewById(R.id.text_input_last_name);
        tilPhone = (TextInputLayout) view.findViewById(R.id.text_input_phone);

        imgBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        // This needs the EditTexts bound above and a non-null customer. toString is called on each
        // getter's result, so first name, last name, email and phone must all be non-null.
        setUserInfo();

        // Fonts and the chat button depend on the brand this build is made for
        if ("CLIENT A".equals("CLIENT B")) {
            Util.overrideFonts(activity, view);
        }
        if ("CLIENT A".equals("CLIENT C")) {
            Util.overrideFontsBodoni(activity, view);
        }
        if ("CLIENT A".equals("CLIENT D")) {
            Util.overrideFontsBaskerville(activity, view);
        }

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        if ("CLIENT A".equals("CLIENT E") || "CLIENT A".equals("CLIENT F") ||
                "CLIENT A".equals("CLIENT G") || "CLIENT A".equals("CLIENT H") ||
                "CLIENT A".equals("CLIENT I") || "CLIENT A".equals("CLIENT J") ||
                "CLIENT A".equals("CLIENT K") || "CLIENT A".equals("CLIENT L") || "CLIENT A".equals("CLIENT M")) {
        } else {
            fab.setVisibility(View.GONE);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });
    }

    private void setUserInfo() {
        edtFirstName.setText(customer.getFirstName().toString());

        edtLastName.setText(customer.getLastName().toString());
        edtEmail.setText(customer.getEmail().toString());
        edtPhone.setText(customer.getPhone().toString());
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by view identity, since both the back image and the save button
        // share this listener.
        if (v == imgBack) {
            this.dismiss();
        } else if (v == btnSave) {
            // Old error messages are cleared first, so only the field that fails this time shows
            // one.
            resetTextInputLayout();
            if (checkValidate()) {
                firstName = edtFirstName.getText().toString();
                lastName = edtLastName.getText().toString();
                email = edtEmail.getText().toString();
                phone = edtPhone.getText().toString();
                // The connectivity check comes after validation, so invalid input never reaches
                // the network step.
                if (checkConnectInternet.checkMobileInternetConnect()) {
                    updateUser();
                } else {
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void resetTextInputLayout() {
        tilEmail.setErrorEnabled(false);
        tilFirstName.setErrorEnabled(false);
        tilLastName.setErrorEnabled(false);
        tilPhone.setErrorEnabled(false);
    }

    /**
     * Fields are checked in a fixed order and the first failure stops the chain, so only one error
     * shows at a time. For example, with an empty first name and a malformed email, only the first
     * name error appears. An empty email gets the "required" message, while a non-empty one that
     * fails Patterns.EMAIL_ADDRESS gets the validity message. Phone only has to be non-empty.
     */
    private boolean checkValidate() {
        boolean result = false;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        if (edtFirstName.length() < 1) {
            tilFirstName.setErrorEnabled(true);
            tilFirstName.setError(getString(R.string.firstname_required));
        } else if (edtLastName.length() < 1) {
            tilLastName.setErrorEnabled(true);
            tilLastName.setError(getString(R.string.lastname_required));
        } else if (edtEmail.getText().toString().length() == 0) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.email2_required));
        } else if (!emailPattern.matcher(edtEmail.getText().toString()).matches()) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.emailValid_required));
        } else if (edtPhone.length() == 0) {
            tilPhone.setErrorEnabled(true);
            tilPhone.setError(getString(R.string.phone_required));
        } else {
            result = true;
        }
        return result;
    }


    /**
     * The customer is changed before the request is made. If the update fails, the dialog's
     * customer still holds the edited values, and those are what onSaveInstanceState stores.
     */
    private void updateUser() {
        customer.setFirstName(firstName);
        customer.setLastName(lastName);
        customer.setEmail(email);
        customer.setPhone(phone);

        // The progress dialog cannot be cancelled, so the user cannot dismiss it while the request
        // runs. onPostExecute closes it in both branches.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.updating));
        mProgressBar.show();

        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... params) {
                Customer customer = null;
                try {
                    customer = customerService.updateCustomerProfile(UserInfoDialog.this.customer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return customer;
            }

            @Override
            protected void onPostExecute(Customer customer) {
                // On success the stored copy comes from the server's reply, not from the edited
                // local object. The preferences are written before dismissing and before the
                // activity refreshes, so the new values are already saved by the time the host
                // asks for them.
                if (customer != null) {
                    saveSharedPreferences(customer);
                    mProgressBar.cancel();
                    UserInfoDialog.this.dismiss();
                    activity.setUserDetail();
                    Toast.makeText(getActivity(), getString(R.string.myaccount_submit_success), Toast.LENGTH_LONG).show();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), getResources().getString(R.string.update_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * The customer is serialised with Gson and stored under "customer" in the default preferences.
     * commit writes synchronously and its boolean result is ignored.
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
