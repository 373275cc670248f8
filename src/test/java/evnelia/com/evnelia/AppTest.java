/*
 * Drives MainActivity end to end under Robolectric and checks what the screen, the server's data
 * and the stored preferences show after each user step. setUp starts a server from the seed file
 * and points the api.url property at it. It then routes AsyncTasks to an executor the test
 * controls, stores the first customer through StartApp.signIn, and builds the activity. Each click
 * is followed by settle, so assertions see finished work. Server-side effects are read straight
 * from stored, the server's own customer object.
 */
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
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.blueplustechnologies.core.model.Address;
import com.blueplustechnologies.core.model.AddressField;
import com.blueplustechnologies.core.model.Customer;
import com.ordertiger.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.DeliveryAddressDialog;

/**
 * What the app does, from MainActivity as a user reaches it, against the API server in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Built in each setUp from the seed file, so changes made by one test do not carry into the
     * next.
     */
    private ApiServer server;
    /**
     * AsyncTasks queue here instead of running, and run only when settle calls runAll, which keeps
     * their timing deterministic.
     */
    private PausedExecutorService executor;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The server's own object rather than a copy: the tests read server-side results from it and
     * lock server.data before changing it.
     */
    private Customer stored;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer("stubs/seed.json", 0);
        // Set before anything in the app runs, so each request made during the test can go to this
        // server.
        System.setProperty("api.url", server.url());
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        stored = server.data.customers.get(0);
        // Must come before buildActivity, because MainActivity.onCreate parses the stored customer
        // and company.
        StartApp.signIn(server);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
        // shutdownNow drops any task a test left queued.
        executor.shutdownNow();
    }

    /**
     * Runs what the loopers (the search filter's first, then the main one) and the AsyncTasks have
     * pending, until nothing is left.
     */
    private void settle() {
        // A task's onPostExecute is posted to the main looper only after runAll has run its
        // background part. Each task therefore needs another idle pass, and that pass can in turn
        // start further tasks.
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    private void click(View view) {
        // performClick runs the listener at once. settle then finishes whatever it started, such
        // as a request task.
        view.performClick();
        settle();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    /** The view of the dialog opened last. */
    private View top() {
        // Every dialog in the app is shown with the empty tag, so the lookup by that tag yields
        // the latest one.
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
        // Builds the row straight from the adapter, which does not need the list to have laid out
        // its children.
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
        // Goes through an array because the fields are a Collection. The index follows iteration
        // order.
        return ((AddressField) address.getAddressFields().toArray()[index]).getFieldValue();
    }

    private String error(View dialog, int id) {
        CharSequence error = ((EditText) dialog.findViewById(id)).getError();
        // null means the box shows no error.
        return error == null ? null : error.toString();
    }

    private String storedCustomer() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("customer", null);
    }

    private void disconnect() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes CheckConnectInternet report no connection, so the next save
        // gives the no-internet toast.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Rotation: the activity and its open dialogs are made again from their saved state. */
    private void rotate() {
        // recreate goes through instance-state saving and restoring for the activity and its
        // dialogs. The controller then holds a new instance, so activity is reassigned.
        controller.recreate();
        activity = controller.get();
        settle();
    }

    private void pickCity(int position) {
        click(R.id.btn_select_city);
        // The row position counts in the unfiltered city list.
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
        // The seeded customer has two addresses. Each row's first line joins the first two fields,
        // and the second line joins the rest with ", ".
        assertEquals(2, list(dialog).getAdapter().getCount());
        assertEquals("San Jose, Downtown", text(row(dialog, 0), R.id.tv_post_code));
        assertEquals("12 Market St, Home", text(row(dialog, 0), R.id.tv_address_name));
        assertEquals("5 College Ave, Suite 4, Office", text(row(dialog, 1), R.id.tv_address_name));
        assertEquals(View.GONE, dialog.findViewById(R.id.fab).getVisibility());
        click(dialog.findViewById(R.id.img_back));
        // Closing the list removes it from the instances that EditAddressDialog notifies.
        assertTrue(DeliveryAddressDialog.getInstances().isEmpty());
    }

    @Test
    public void deleteRemovesTheAddressOnTheServerAndInPreferences() {
        click(R.id.btn_delivery_address);
        View dialog = top();
        click(row(dialog, 0).findViewById(R.id.img_delete_address));
        // Confirming the alert sends the delete.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The server's copy, the open list and the stored JSON must all have lost the first
        // address.
        assertEquals(1, stored.getAddresses().size());
        assertEquals(1, list(dialog).getAdapter().getCount());
        assertEquals("Oakland, Rockridge", text(row(dialog, 0), R.id.tv_post_code));
        assertFalse(storedCustomer().contains("12 Market St"));
        assertTrue(storedCustomer().contains("5 College Ave"));
        assertEquals(string(R.string.alert_deleted), toast());
    }

    @Test
    public void deleteErrorsAndNoLeaveTheAddresses() {
        click(R.id.btn_delivery_address);
        View dialog = top();
        click(row(dialog, 0).findViewById(R.id.img_delete_address));
        // The negative button cancels, so nothing is sent and no toast appears.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(2, stored.getAddresses().size());
        assertNull(toast());

        // Removes the first address on the server behind the app's back, under the lock the server
        // also uses. Deleting that address then fails on the server side.
        synchronized (server.data) {
            stored.getAddresses().remove(stored.getAddresses().iterator().next());
        }
        click(row(dialog, 0).findViewById(R.id.img_delete_address));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(string(R.string.alert_delete_error), toast());

        // With the server stopped the request itself fails, which gives a different toast. The
        // list keeps both rows after each failure.
        server.stop();
        click(row(dialog, 1).findViewById(R.id.img_delete_address));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("REPONSE ERROR", toast());
        assertEquals(2, list(dialog).getAdapter().getCount());
    }

    @Test
    public void editSavesTheAddressAndTheReopenedListShowsIt() {
        click(R.id.btn_delivery_address);
        // Clicking row 0 opens EditAddressDialog for that address.
        list(top()).performItemClick(null, 0, 0);
        settle();
        View edit = top();
        ((EditText) ((LinearLayout) edit.findViewById(R.id.ln_fields)).getChildAt(2)).setText("99 Elm St");
        click(edit.findViewById(R.id.btn_save));
        assertEquals("99 Elm St", field(stored.getAddresses().iterator().next(), 2));
        assertEquals(string(R.string.address_saved), toast());

        // Lets delayed main-thread work from the save run out before the list is reopened.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(R.id.btn_delivery_address);
        assertEquals("99 Elm St, Home", text(row(top(), 0), R.id.tv_address_name));
    }

    @Test
    public void editFailureKeepsTheDialogOpen() {
        click(R.id.btn_delivery_address);
        list(top()).performItemClick(null, 1, 1);
        settle();
        View edit = top();
        // A stopped server makes the save fail, which leaves the same dialog on top.
        server.stop();
        click(edit.findViewById(R.id.btn_save));
        assertEquals(string(R.string.address_save_error), toast());
        assertEquals(edit, top());
        // With no network the save is refused before any request is made.
        disconnect();
        click(edit.findViewById(R.id.btn_save));
        assertEquals(string(R.string.no_internet), toast());
    }

    @Test
    public void addPicksCityAndAreaAndTheOpenListShowsTheNewAddress() {
        click(R.id.btn_delivery_address);
        View delivery = top();
        // In new-address mode: the second city, then the first of its areas.
        click(delivery.findViewById(R.id.btn_add_new_address));
        click(row(top(), 1));
        click(row(top(), 0));
        LinearLayout fields = (LinearLayout) top().findViewById(R.id.ln_fields);
        // Five boxes, one per address-field rule of the seeded company. Boxes 0 and 1 come filled
        // with the picked city and area.
        assertEquals(5, fields.getChildCount());
        assertEquals("Street", ((EditText) fields.getChildAt(2)).getHint().toString());
        ((EditText) fields.getChildAt(2)).setText("7 Pine St");
        ((EditText) fields.getChildAt(4)).setText("Apartment");
        click(top().findViewById(R.id.btn_save));

        assertEquals(3, stored.getAddresses().size());
        Address added = (Address) stored.getAddresses().toArray()[2];
        assertEquals("Oakland", field(added, 0));
        assertEquals("Rockridge", field(added, 1));
        // The delivery list opened before the add was refreshed by EditAddressDialog and shows the
        // new address at position 2.
        assertEquals("Oakland, Rockridge", text(row(delivery, 2), R.id.tv_post_code));
        assertEquals("7 Pine St, Apartment", text(row(delivery, 2), R.id.tv_address_name));
        assertTrue(storedCustomer().contains("7 Pine St"));
    }

    @Test
    public void openDialogsComeBackAfterRotation() {
        // Each rotation recreates the activity and the dialog on top, checking that every step
        // restores its own saved state.
        click(R.id.btn_user_info);
        rotate();
        assertEquals("maria@example.com", text(top(), R.id.edt_email));
        click(top().findViewById(R.id.img_back));

        click(R.id.btn_delivery_address);
        rotate();
        click(top().findViewById(R.id.btn_add_new_address));
        rotate();
        click(row(top(), 1));
        // Rotating between the city and area picks relies on MainActivity saving newAddressCity,
        // which onChooseArea then reads.
        rotate();
        click(row(top(), 0));
        rotate();
        click(top().findViewById(R.id.btn_save));
        Address added = (Address) stored.getAddresses().toArray()[2];
        assertEquals("Oakland", field(added, 0));
        assertEquals("Rockridge", field(added, 1));
        // The delivery list, recreated as well, still gets refreshed by the save.
        assertEquals(3, list(top()).getAdapter().getCount());
    }

    @Test
    public void chooseCityFromTheServerListNarrowedBySearch() {
        click(R.id.btn_select_city);
        View dialog = top();
        assertEquals(3, list(dialog).getAdapter().getCount());
        // "mont" leaves one of the three cities, matching inside the name.
        type(dialog, R.id.edt_search, "mont");
        assertEquals(1, list(dialog).getAdapter().getCount());
        click(row(dialog, 0));
        assertEquals("Fremont", text(activity.getWindow().getDecorView(), R.id.tv_city));
    }

    @Test
    public void searchIgnoresWhiteSpaceAndCaseAndEmptyBringsAllBack() {
        click(R.id.btn_select_city);
        View dialog = top();
        // Upper-case input still matches the one city.
        type(dialog, R.id.edt_search, "SAN JOSE");
        assertEquals(1, list(dialog).getAdapter().getCount());
        assertEquals("San Jose", text(row(dialog, 0), R.id.tv_city_area_name));
        // An empty search restores all three cities.
        type(dialog, R.id.edt_search, "");
        assertEquals(3, list(dialog).getAdapter().getCount());
    }

    @Test
    public void chooseAreaOfTheChosenCity() {
        // The area dialog lists the two areas of the first city.
        pickCity(0);
        click(R.id.btn_select_area);
        View dialog = top();
        assertEquals(string(R.string.select_area), text(dialog, R.id.tv_title));
        assertEquals(2, list(dialog).getAdapter().getCount());
        type(dialog, R.id.edt_search, "glen");
        assertEquals(1, list(dialog).getAdapter().getCount());
        click(row(dialog, 0));
        assertEquals("Willow Glen", text(activity.getWindow().getDecorView(), R.id.tv_area));
    }

    @Test
    public void listErrorsShowResponseErrorAndTheCacheWhichSearchNarrows() {
        pickCity(0);
        click(R.id.btn_select_area);
        // Loads both lists once, so each dialog has a copy from the server.
        click(row(top(), 0));
        synchronized (server.data) {
            // With no cities left on the server the next city request fails. The dialog still
            // shows a list, the one kept from the first load.
            server.data.cities.clear();
        }
        click(R.id.btn_select_city);
        assertEquals("RESPONSE ERROR", toast());
        assertEquals(View.VISIBLE, list(top()).getVisibility());
        ShadowToast.reset();
        // A stopped server gives the same toast, and the area dialog falls back to its two kept
        // areas.
        server.stop();
        click(R.id.btn_select_city);
        assertEquals("RESPONSE ERROR", toast());
        click(R.id.btn_select_area);
        assertEquals(View.VISIBLE, list(top()).getVisibility());
        assertEquals(2, list(top()).getAdapter().getCount());

        // With no connection the city dialog shows a no-internet toast instead. Search then
        // narrows and restores the kept lists as it does with server data.
        disconnect();
        click(R.id.btn_select_city);
        assertEquals("Internet not available", toast());
        type(top(), R.id.edt_search, "mont");
        assertEquals(1, list(top()).getAdapter().getCount());
        type(top(), R.id.edt_search, "");
        assertEquals(3, list(top()).getAdapter().getCount());
        click(R.id.btn_select_area);
        type(top(), R.id.edt_search, "glen");
        assertEquals(1, list(top()).getAdapter().getCount());
    }

    @Test
    public void profileSaveStoresTheServersAnswerAndShowsIt() {
        click(R.id.btn_user_info);
        View dialog = top();
        assertEquals("maria@example.com", text(dialog, R.id.edt_email));
        // Only the first name changes. The save must reach the server, the stored JSON and the
        // header line.
        type(dialog, R.id.edt_first_name, "Ana");
        click(dialog.findViewById(R.id.btn_save));
        assertEquals("Ana", stored.getFirstName());
        assertTrue(storedCustomer().contains("\"firstName\":\"Ana\""));
        assertEquals("Ana Lopez", text(activity.getWindow().getDecorView(), R.id.tv_user_detail));
        assertEquals(string(R.string.myaccount_submit_success), toast());
    }

    @Test
    public void profileChecksOneFieldAtATimeInOrderAndSendsNothing() {
        click(R.id.btn_user_info);
        View dialog = top();
        type(dialog, R.id.edt_first_name, "");
        type(dialog, R.id.edt_last_name, "");
        click(dialog.findViewById(R.id.btn_save));
        assertEquals(string(R.string.firstname_required), error(dialog, R.id.edt_first_name));
        assertNull(error(dialog, R.id.edt_last_name));

        type(dialog, R.id.edt_first_name, "Ana");
        click(dialog.findViewById(R.id.btn_save));
        assertNull(error(dialog, R.id.edt_first_name));
        assertEquals(string(R.string.lastname_required), error(dialog, R.id.edt_last_name));

        type(dialog, R.id.edt_last_name, "Lopez");
        type(dialog, R.id.edt_email, "");
        click(dialog.findViewById(R.id.btn_save));
        assertEquals(string(R.string.email2_required), error(dialog, R.id.edt_email));

        type(dialog, R.id.edt_email, "maria@");
        click(dialog.findViewById(R.id.btn_save));
        assertEquals(string(R.string.emailValid_required), error(dialog, R.id.edt_email));

        type(dialog, R.id.edt_email, "ana@example.com");
        type(dialog, R.id.edt_phone, "");
        click(dialog.findViewById(R.id.btn_save));
        assertNull(error(dialog, R.id.edt_email));
        assertEquals(string(R.string.phone_required), error(dialog, R.id.edt_phone));
        // The server still has the original first name and no toast appeared, so no request was
        // made.
        assertEquals("Maria", stored.getFirstName());
        assertNull(toast());
    }

    @Test
    public void profileFailureAndNoConnectionShowTheirToasts() {
        click(R.id.btn_user_info);
        View dialog = top();
        // A stopped server gives the update-error toast. With no connection the no-internet toast
        // comes before any request.
        server.stop();
        click(dialog.findViewById(R.id.btn_save));
        assertEquals(string(R.string.update_error), toast());
        disconnect();
        click(dialog.findViewById(R.id.btn_save));
        assertEquals(string(R.string.no_internet), toast());
    }
}
