/*
 * Stand-in for the device's key-mapping service (android.app.hijackbutton), which no registry
 * serves: only the members that hijack/ uses. One HiJackData describes what a hardware button
 * does.
 */
package android.app.hijackbutton;

import java.util.Objects;

public class HiJackData {
    public int defaultKeyCode;
    public int flag;
    public int broadcastKey;
    public String customBroadcastIntent = "";
    public int convertKeyCode;
    public String convertSymbol = "";
    public String activityNameOfExecuteApp = "";
    public String packageNameOfExecuteApp = "";
    public String extrasBundleAsString = "";
    public String customIntentAsString = "";

    public HiJackData(int defaultKeyCode, String symbol) {
        this.defaultKeyCode = defaultKeyCode;
        this.convertKeyCode = defaultKeyCode;
        this.convertSymbol = symbol;
    }

    HiJackData(HiJackData other) {
        defaultKeyCode = other.defaultKeyCode;
        flag = other.flag;
        broadcastKey = other.broadcastKey;
        customBroadcastIntent = other.customBroadcastIntent;
        convertKeyCode = other.convertKeyCode;
        convertSymbol = other.convertSymbol;
        activityNameOfExecuteApp = other.activityNameOfExecuteApp;
        packageNameOfExecuteApp = other.packageNameOfExecuteApp;
        extrasBundleAsString = other.extrasBundleAsString;
        customIntentAsString = other.customIntentAsString;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HiJackData)) return false;
        HiJackData d = (HiJackData) o;
        return defaultKeyCode == d.defaultKeyCode && flag == d.flag && broadcastKey == d.broadcastKey
                && convertKeyCode == d.convertKeyCode
                && Objects.equals(customBroadcastIntent, d.customBroadcastIntent)
                && Objects.equals(convertSymbol, d.convertSymbol)
                && Objects.equals(activityNameOfExecuteApp, d.activityNameOfExecuteApp)
                && Objects.equals(packageNameOfExecuteApp, d.packageNameOfExecuteApp)
                && Objects.equals(extrasBundleAsString, d.extrasBundleAsString)
                && Objects.equals(customIntentAsString, d.customIntentAsString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(defaultKeyCode, convertKeyCode, convertSymbol, packageNameOfExecuteApp,
                activityNameOfExecuteApp);
    }
}
