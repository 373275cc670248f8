package evnelia.com.evnelia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.blueplustechnologies.core.model.Address;
import com.blueplustechnologies.core.model.AddressField;
import com.blueplustechnologies.core.model.Customer;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.DeliveryAddressDialog;

/**
 * Each job of the app, from MainActivity as a user reaches it, against the API server in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private ApiServer server;
    private PausedExecutorService executor;
    private MainActivity activity;
    private Customer stored;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer("stubs/seed.json", 0);
        System.setProperty("api.url", server.url());
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        stored = server.data.customers.get(0);
        Gson gson = new Gson();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("customer", gson.toJson(stored))
                .putString("company", gson.toJson(server.data.company)).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        executor.shutdownNow();
    }

    /** Runs what the main looper and the AsyncTasks have pending, until nothing is left. */
    private void settle() {
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        } while (executor.runAll() > 0);
    }

    private void click(View view) {
        view.performClick();
        settle();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    /** The view of the dialog opened last. */
    private View top() {
        return activity.getSupportFragmentManager().findFragmentByTag("").getView();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ListView list(View dialog) {
        return (ListView) dialog.findViewById(R.id.list_view);
    }

    private View row(View dialog, int position) {
        ListView listView = list(dialog);
        return listView.getAdapter().getView(position, null, listView);
    }

    private void type(View dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
        settle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private String field(Address address, int index) {
        return ((AddressField) address.getAddressFields().toArray()[index]).getFieldValue();
    }

    private String storedCustomer() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("customer", null);
    }

    private void disconnect() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    private void pickCity(int position) {
        click(R.id.btn_select_city);
        click(row(top(), position));
    }

    @Test
    public void startShowsTheSignedInCustomer() {
        assertEquals("Maria Lopez", text(activity.getWindow().getDecorView(), R.id.tv_user_detail));
    }

    @Test
    public void deliveryListShowsTitleAndSubtitleOfEachAddress() {
        click(R.id.btn_delivery_address);
        View dialog = top();
        assertEquals(2, list(dialog).getAdapter().getCount());
        assertEquals("San Jose, Downtown", text(row(dialog, 0), R.id.tv_post_code));
        assertEquals("12 Market St, Home", text(row(dialog, 0), R.id.tv_address_name));
        assertEquals("5 College Ave, Suite 4, Office", text(row(dialog, 1), R.id.tv_address_name));
        click(dialog.findViewById(R.id.img_back));
        assertTrue(DeliveryAddressDialog.getInstances().isEmpty());
    }

    @Test
    public void deleteRemovesTheAddressOnTheServerAndInPreferences() {
        click(R.id.btn_delivery_address);
        View dialog = top();
        click(row(dialog, 0).findViewById(R.id.img_delete_address));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, stored.getAddresses().size());
        assertEquals(1, list(dialog).getAdapter().getCount());
        assertEquals("Oakland, Rockridge", text(row(dialog, 0), R.id.tv_post_code));
        assertFalse(storedCustomer().contains("12 Market St"));
        assertTrue(storedCustomer().contains("5 College Ave"));
        assertEquals(string(R.string.alert_deleted), toast());
    }
}
