/*
 * Shows the signed-in customer and the chosen city and area, and runs the flow that builds a new
 * delivery address. onCreate loads the company from the default shared preferences, loads the
 * customer through setUserDetail, and registers this activity with the ChooseCityAreaListener
 * singleton. The city and area dialogs opened with true report back through that singleton, first
 * to onChooseCity and then to onChooseArea. Between those two calls newAddressCity holds the
 * picked city, and it is saved in the instance state so the flow survives recreation. The dialogs
 * use the public customer field and persist it with saveCustomer.
 */
package evnelia.com.evnelia.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.blueplustechnologies.core.model.Address;
import com.blueplustechnologies.core.model.AddressField;
import com.blueplustechnologies.core.model.Area;
import com.blueplustechnologies.core.model.City;
import com.blueplustechnologies.core.model.Company;
import com.blueplustechnologies.core.model.Customer;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import evnelia.com.evnelia.dialog.DeliveryAddressDialog;
import evnelia.com.evnelia.dialog.EditAddressDialog;
import evnelia.com.evnelia.dialog.SelectAreaDialog;
import evnelia.com.evnelia.dialog.SelectCityDialog;
import evnelia.com.evnelia.dialog.UserInfoDialog;
import evnelia.com.evnelia.listener.ChooseCityAreaListener;

/**
 * Start screen: shows the signed-in customer and the chosen city and area, and opens the dialogs.
 * Sign-in stores the customer and the company as Gson JSON under "customer" and "company" in the
 * default shared preferences before this starts.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener,
        ChooseCityAreaListener.OnChooseListener {
    /**
     * Public so the dialogs can use it. EditAddressDialog replaces its addresses and then calls
     * saveCustomer. setUserDetail replaces the whole object with what preferences hold.
     */
    public Customer customer;
    public Company company;
    public Collection<City> cities = new LinkedList<City>();
    public Collection<Area> areas = new LinkedList<Area>();
    /**
     * 2 shows the second name of a city or area, 3 the third, anything else the first.
     */
    public int intLanguage;

    /**
     * The city from the plain city pick. onClick passes its id to the area dialog, so a city must
     * be set before the area button is used.
     */
    private City city;
    private Area area;
    /**
     * The city picked for a new address, held from onChooseCity until onChooseArea. It is kept
     * apart from city so that adding an address leaves the displayed selection unchanged.
     */
    private City newAddressCity;
    private TextView tvUserDetail;
    private TextView tvCity;
    private TextView tvArea;
    private Button btnDeliveryAddress;
    private Button btnSelectCity;
    private Button btnSelectArea;
    private Button btnUserInfo;
    private SharedPreferences mPrefs;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvUserDetail = (TextView) findViewById(R.id.tv_user_detail);
        tvCity = (TextView) findViewById(R.id.tv_city);
        tvArea = (TextView) findViewById(R.id.tv_area);
        btnDeliveryAddress = (Button) findViewById(R.id.btn_delivery_address);
        btnSelectCity = (Button) findViewById(R.id.btn_select_city);
        btnSelectArea = (Button) findViewById(R.id.btn_select_area);
        btnUserInfo = (Button) findViewById(R.id.btn_user_info);
        btnDeliveryAddress.setOnClickListener(this);
        btnSelectCity.setOnClickListener(this);
        btnSelectArea.setOnClickListener(this);
        btnUserInfo.setOnClickListener(this);

        // After recreation this restores the pending city, so an area pick made in a dialog that
        // was itself recreated can still complete the address.
        if (savedInstanceState != null) {
            newAddressCity = gson.fromJson(savedInstanceState.getString("newAddressCity"), City.class);
        }
        // Done on every create, so the singleton points at the current instance and callbacks
        // after a rotation reach it rather than the destroyed one.
        ChooseCityAreaListener.getIntance().setListener(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The company supplies the address-field rules that onChooseArea turns into boxes.
        company = gson.fromJson(mPrefs.getString("company", null), Company.class);
        setUserDetail();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("newAddressCity", gson.toJson(newAddressCity));
    }

    @Override
    public void onClick(View v) {
        if (v == btnDeliveryAddress) {
            new DeliveryAddressDialog(customer).show(getSupportFragmentManager(), "");
        } else if (v == btnSelectCity) {
            new SelectCityDialog(false).show(getSupportFragmentManager(), "");
        } else if (v == btnSelectArea) {
            // Passes false here, where the new-address flow passes true. The id comes from the
            // city stored by setCity.
            new SelectAreaDialog(city.getId(), false).show(getSupportFragmentManager(), "");
        } else if (v == btnUserInfo) {
            new UserInfoDialog(customer).show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Reloads the customer that the dialogs saved under "customer" and shows its name.
     */
    public void setUserDetail() {
        // Reads from preferences rather than from the field, so whatever a dialog stored through
        // saveCustomer appears here.
        customer = gson.fromJson(mPrefs.getString("customer", null), Customer.class);
        tvUserDetail.setText(customer.getFirstName() + " " + customer.getLastName());
    }

    public void saveCustomer() {
        // commit writes synchronously, so a setUserDetail that follows reads the new JSON.
        mPrefs.edit().putString("customer", gson.toJson(customer)).commit();
    }

    public void setCity(City city) {
        this.city = city;
        tvCity.setText(name(city.getName1(), city.getName2(), city.getName3()));
        // Choosing an area needs a city, so the area button becomes usable once a city is set.
        btnSelectArea.setEnabled(true);
    }

    public void setArea(Area area) {
        this.area = area;
        tvArea.setText(name(area.getName1(), area.getName2(), area.getName3()));
    }

    /**
     * A new address starts with its city, then its area, picked in the two dialogs.
     */
    public void openAddNewAddress() {
        // true puts the city dialog in new-address mode, and its pick returns through
        // ChooseCityAreaListener to onChooseCity.
        new SelectCityDialog(true).show(getSupportFragmentManager(), "");
    }

    @Override
    public void onChooseCity(City city) {
        // Kept for onChooseArea, which builds the address from both picks.
        newAddressCity = city;
        new SelectAreaDialog(city.getId(), true).show(getSupportFragmentManager(), "");
    }

    /**
     * Opens the new address with one field per address-field rule of the company, the first two
     * holding the chosen city and area.
     */
    @Override
    public void onChooseArea(Area area) {
        List<AddressField> addressFields = new ArrayList<AddressField>();
        // Each new field takes only the rule's field name, in rule order. With three rules this
        // gives three boxes: city, area and one left empty.
        for (AddressField rule : company.getAddressFieldRules()) {
            addressFields.add(new AddressField(rule.getFieldName()));
        }
        // Needs at least two rules. The first field receives the city name and the second the area
        // name.
        addressFields.get(0).setFieldValue(name(newAddressCity.getName1(), newAddressCity.getName2(),
                newAddressCity.getName3()));
        addressFields.get(1).setFieldValue(name(area.getName1(), area.getName2(), area.getName3()));
        // The new Address gets no id set, and EditAddressDialog creates, rather than updates, an
        // address whose id is null.
        Address address = new Address();
        address.setAddressFields(addressFields);
        new EditAddressDialog(address).show(getSupportFragmentManager(), "");
    }

    /**
     * With intLanguage 3 and names ("A", "B", "C") this returns "C". An unset field is 0, which
     * falls through to name1.
     */
    private String name(String name1, String name2, String name3) {
        if (intLanguage == 2) {
            return name2;
        } else if (intLanguage == 3) {
            return name3;
        }
        return name1;
    }
}
