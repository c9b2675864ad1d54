/*
 * Stand-in for the device's key-mapping service (android.app.hijackbutton.KeyManager), which no
 * registry serves: only the members that hijack/ uses. Every KeyManager of a process shares one
 * table, so a mapping written through one instance is read back through a new one.
 */
package android.app.hijackbutton;

import android.view.KeyEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class KeyManager {
    private static final HiJackData[] TABLE = {
            new HiJackData(900, "KEYCODE_BUTTON_LEFT"),
            new HiJackData(901, "KEYCODE_BUTTON_RIGHT"),
            new HiJackData(902, "KEYCODE_BUTTON_TOP"),
            new HiJackData(903, "KEYCODE_BUTTON_FINGERPRINT"),
            new HiJackData(KeyEvent.KEYCODE_VOLUME_UP, "KEYCODE_VOLUME_UP"),
            new HiJackData(KeyEvent.KEYCODE_VOLUME_DOWN, "KEYCODE_VOLUME_DOWN"),
    };

    private static final HijackingKeys[] KEYS = {
            new HijackingKeys("NO_ACTION", KeyEvent.KEYCODE_UNKNOWN, "KEYCODE_UNKNOWN", 0, 0),
            new HijackingKeys("HOME", KeyEvent.KEYCODE_HOME, "KEYCODE_HOME", 0, 0),
            new HijackingKeys("MENU", KeyEvent.KEYCODE_MENU, "KEYCODE_MENU", 0, 0),
            new HijackingKeys("BACK", KeyEvent.KEYCODE_BACK, "KEYCODE_BACK", 0, 0),
            new HijackingKeys("SCANNER", 900, "KEYCODE_SCANNER", 2, 0),
            new HijackingKeys("PTT", 901, "KEYCODE_PTT", 2, 0),
            new HijackingKeys("ALARM", 902, "KEYCODE_ALARM", 2, 0),
            new HijackingKeys("FINGERPRINT", 903, "KEYCODE_FINGERPRINT", 1, 903),
            new HijackingKeys("VOLUME_UP", KeyEvent.KEYCODE_VOLUME_UP, "KEYCODE_VOLUME_UP", 2, 0),
            new HijackingKeys("VOLUME_DOWN", KeyEvent.KEYCODE_VOLUME_DOWN, "KEYCODE_VOLUME_DOWN", 2, 0),
            new HijackingKeys("CUSTOM", 904, "KEYCODE_CUSTOM", 0, 0),
            new HijackingKeys("CUSTOM1", 905, "KEYCODE_CUSTOM1", 0, 0),
            new HijackingKeys("CUSTOM2", 906, "KEYCODE_CUSTOM2", 0, 0),
            new HijackingKeys("CUSTOM3", 907, "KEYCODE_CUSTOM3", 0, 0),
            new HijackingKeys("CUSTOM4", 908, "KEYCODE_CUSTOM4", 0, 0),
    };

    private static final Set<Integer> WAKE_UP_KEY_CODES = Collections.synchronizedSet(new HashSet<>());

    /** A copy of the table, as the service hands it out. */
    public HiJackData[] getAllHiJackData() {
        synchronized (TABLE) {
            HiJackData[] copy = new HiJackData[TABLE.length];
            for (int i = 0; i < TABLE.length; i++) copy[i] = new HiJackData(TABLE[i]);
            return copy;
        }
    }

    /** Stores the given entries and returns how many of them changed. */
    public int setAllHiJackData(HiJackData[] data) {
        if (data == null) return 0;
        int changed = 0;
        synchronized (TABLE) {
            for (int i = 0; i < data.length && i < TABLE.length; i++) {
                if (data[i] != null && !data[i].equals(TABLE[i])) {
                    TABLE[i] = new HiJackData(data[i]);
                    changed++;
                }
            }
        }
        return changed;
    }

    public HijackingKeys[] getHijackingKeys() {
        return KEYS.clone();
    }

    /** The key codes that wake the device. */
    public Set<Integer> getWakeUpKeyCodes() {
        return WAKE_UP_KEY_CODES;
    }
}
