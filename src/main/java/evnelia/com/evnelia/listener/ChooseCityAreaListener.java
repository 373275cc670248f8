/*
 * Holds one process-wide listener that the city and area dialogs report picks to. MainActivity
 * sets itself as that listener on each create. Both chooseAddress overloads forward straight to
 * the current listener, so a listener must be set first, and a later setListener replaces the
 * earlier one.
 */
package evnelia.com.evnelia.listener;

import com.blueplustechnologies.core.model.Area;
import com.blueplustechnologies.core.model.City;

/**
 * Hands the city and area picked for a new address to whoever registered for them.
 */
public class ChooseCityAreaListener {
    private static ChooseCityAreaListener instance = new ChooseCityAreaListener();
    private OnChooseListener listener;

    public interface OnChooseListener {
        void onChooseCity(City city);

        void onChooseArea(Area area);
    }

    public static ChooseCityAreaListener getIntance() {
        return instance;
    }

    public void setListener(OnChooseListener listener) {
        this.listener = listener;
    }

    public void chooseAddress(City city) {
        listener.onChooseCity(city);
    }

    public void chooseAddress(Area area) {
        listener.onChooseArea(area);
    }
}
