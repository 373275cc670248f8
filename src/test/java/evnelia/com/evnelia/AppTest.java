package evnelia.com.evnelia;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.ordertiger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.preference.PreferenceManager;

import evnelia.com.evnelia.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("customer", "{\"id\":1,\"firstName\":\"A\",\"lastName\":\"B\"}").putString("company", "{}").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("A B", ((TextView) a.findViewById(R.id.tv_user_detail)).getText().toString());
    }
}
