package evnelia.com.evnelia;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;
import evnelia.com.evnelia.activity.MainActivity;

/**
 * The README's start, outside the default test run: the API server from stubs/ with its seed
 * (port: -Dapi.port, 8080 by default), the seed's first customer and its company stored where
 * sign-in leaves them, and MainActivity built under Robolectric, whose screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Stands in for sign-in, which is not rebuilt: stores the customer and the company. */
    static void signIn(ApiServer server) {
        // These are the keys and the Gson JSON that MainActivity reads in onCreate and
        // setUserDetail.
        Gson gson = new Gson();
        // commit writes before returning, so the activity built next finds both values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("customer", gson.toJson(server.data.customers.get(0)))
                .putString("company", gson.toJson(server.data.company)).commit();
    }

    @Test
    public void start() throws Exception {
        // A fixed port, 8080 unless -Dapi.port is given, keeps the printed URL predictable.
        ApiServer server = new ApiServer("stubs/seed.json", Integer.getInteger("api.port", 8080));
        System.setProperty("api.url", server.url());
        signIn(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity shows, API at " + server.url() + ":");
        print(activity.getWindow().getDecorView());
        // Stopping the server frees the port for the next start.
        server.stop();
    }

    private void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        }
    }
}
