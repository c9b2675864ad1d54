/*
 * Stand-in for the device's key-mapping service (android.app.hijackbutton), which no registry
 * serves: only the members that hijack/ uses. A HijackingKeys is a key a button can be converted
 * to. flag 1 keeps it for the button whose default key code is defineKeyCode only; flag 2 keeps
 * it only while some button has its defaultKeyCode; flag 0 offers it to every button.
 */
package android.app.hijackbutton;

public class HijackingKeys {
    public final String label;
    public final int defaultKeyCode;
    public final String defaultSymbol;
    public final int flag;
    public final int defineKeyCode;

    public HijackingKeys(String label, int defaultKeyCode, String defaultSymbol, int flag, int defineKeyCode) {
        this.label = label;
        this.defaultKeyCode = defaultKeyCode;
        this.defaultSymbol = defaultSymbol;
        this.flag = flag;
        this.defineKeyCode = defineKeyCode;
    }
}
