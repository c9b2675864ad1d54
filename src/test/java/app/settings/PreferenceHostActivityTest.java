/*
 * Tests the activity base that hosts preference screens under a toolbar, using ButtonActivity and
 * a small Host subclass that places a recording Screen fragment in its container. Each test builds
 * an activity with Robolectric, acts through the host's preference-value methods or the toolbar's
 * Up button, and checks the kept values, the fragment's received values or whether the activity
 * finishes. PreferenceStore is a static singleton shared by every test, so resetStore clears it
 * before each one.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.buttons.settings.ButtonPreferenceFragment;

import com.cisco.buttons.R;
import com.welviro.buttons.activity.ButtonActivity;
import com.welviro.preferenceui.PreferenceStore;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHostActivityTest
{
    /** A small host: the about layout gives it a toolbar and a container. */
    public static class Host extends PreferenceHostActivity
    {
        @Override
        public int getLayoutId()
        {
            // The value handed to the base class is the container view id, not a layout;
            // showFragment puts Screen there, and the value-pushing test finds it by this same id.
            return R.id.about_container;
        }

        @Override
        protected boolean showHomeAsUp()
        {
            return false;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.about_activity);
            // Must follow setContentView, because the fragment container only exists once the
            // about layout is inflated.
            showFragment(new Screen(), false);
        }
    }

    /**
     * Records every key and value the host pushes into it, so a test can read back what arrived.
     */
    public static class Screen extends PreferenceFragmentBase
    {
        final Map<String, Object> pushed = new HashMap<>();

        @Override
        public void onPreferenceValueChanged(String key, Object value)
        {
            pushed.put(key, value);
        }
    }

    /** PreferenceStore is a process-wide singleton; each test gets one on its own application. */
    @Before
    public void resetStore() throws Exception
    {
        // Clears the static field through reflection so the next getInstance call builds a fresh
        // store on the current test's application instead of reusing one bound to an earlier test.
        Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void clickUp(View toolbar)
    {
        // Clicks every ImageButton child, not only the first, since the Toolbar shows its
        // navigation (Up) button as such a child; this is also reused by AboutTest.
        ViewGroup group = (ViewGroup) toolbar;
        for (int i = 0; i < group.getChildCount(); i++)
        {
            if (group.getChildAt(i) instanceof ImageButton)
            {
                group.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void buttonActivityShowsFragmentUnderToolbarAndUpGoesBack()
    {
        ButtonActivity activity = Robolectric.buildActivity(ButtonActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ButtonPreferenceFragment);

        activity.setTitle("Buttons");
        assertEquals("Buttons", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        // Up must be enabled first, or the toolbar has no navigation button for clickUp to find.
        activity.enableHomeUp(true);
        clickUp(activity.findViewById(R.id.toolbar));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keptValueFollowsProviderAndIsPushedToFragment() throws Exception
    {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.putPreferenceValue("host_test_key", "a");
        // Putting null does not replace the kept value; "a" is still returned afterwards.
        host.putPreferenceValue("host_test_key", null);
        assertEquals("a", host.getPreferenceValue("host_test_key"));

        // A write on another thread reaches the kept value on the main thread only
        Thread writer = new Thread(() -> PreferenceStore.getInstance(host).putString("host_test_key", "b"));
        writer.start();
        writer.join();
        // The other thread has finished writing "b", yet the host still returns "a" until the main
        // looper runs the posted change.
        assertEquals("a", host.getPreferenceValue("host_test_key"));
        ShadowLooper.idleMainLooper();
        assertEquals("b", host.getPreferenceValue("host_test_key"));

        // Goes through the host to the fragment's onPreferenceValueChanged, which Screen records
        // in pushed.
        host.pushValueToFragment("host_test_key", "c");
        Screen screen = (Screen) host.getSupportFragmentManager().findFragmentById(R.id.about_container);
        assertEquals("c", screen.pushed.get("host_test_key"));
    }

    @Test
    public void backWithHeldValuesClearsThenFinishes() throws Exception
    {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.putPreferenceValue("host_test_key", true);
        // With a held value, back does not finish at once; the loop waits up to about 5 seconds
        // (500 rounds of 10 ms), sleeping in real time and draining the main looper each round.
        host.onBackPressed();
        for (int i = 0; i < 500 && !host.isFinishing(); i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(host.isFinishing());
        assertTrue(host.getPreferenceValues().isEmpty());

        Host plain = Robolectric.buildActivity(Host.class).setup().get();
        // With no held values, back finishes immediately with no looper work.
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
    }
}
