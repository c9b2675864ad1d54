/*
 * Checks the About screen opened from ButtonActivity's menu: the intent the menu starts is
 * replayed to build About after faking the package version and device Build fields. The test then
 * checks the info rows, the clickable support link, the logo and the toolbar title. It then clicks
 * the web and PDF links to check the intents they start, and finally presses Up. The shadow
 * application records started activities so each click's intent can be taken in order.
 */
package com.welviro.buttons.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.settings.PreferenceHostActivityTest;

import com.cisco.buttons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
  /**
   * Reads a view's text as a plain String so rows can be compared with equals.
   */
  private static String text(About about, int id) {
    return ((TextView) about.findViewById(id)).getText().toString();
  }

  @Test
  public void aboutFromMenuShowsDeviceInfoLinksAndGoesBack() throws Exception {
    ButtonActivity buttons = Robolectric.buildActivity(ButtonActivity.class).setup().get();
    shadowOf(buttons).clickMenuItem(R.id.menu_about);
    Intent opened = shadowOf(buttons).getNextStartedActivity();

    // Version and Build values are set before About is built, because About reads them when it is
    // created.
    shadowOf(buttons.getPackageManager())
        .getInternalMutablePackageInfo(buttons.getPackageName()).versionName = "9.9";
    ShadowBuild.setManufacturer("Acme");
    ShadowBuild.setModel("X1");
    ShadowBuild.setVersionRelease("15");
    About about = Robolectric.buildActivity(About.class, opened).setup().get();

    // Each row is label, " : ", value and a trailing space, so the expected strings keep that
    // space.
    assertEquals("App version : 9.9 ", text(about, R.id.about_app_version));
    assertEquals("Manufacturer : Acme ", text(about, R.id.about_manufacturer));
    assertEquals("Model : X1 ", text(about, R.id.about_model));
    assertEquals("Android version : 15 ", text(about, R.id.about_android_version));
    TextView info = about.findViewById(R.id.about_info);
    URLSpan[] links = ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class);
    assertEquals("https://www.example.com/support", links[0].getURL());
    // LinkMovementMethod is what makes the URL spans respond to taps.
    assertTrue(info.getMovementMethod() instanceof LinkMovementMethod);
    assertNotNull(((ImageView) about.findViewById(R.id.about_logo)).getDrawable());
    assertEquals("About", text(about, R.id.toolbar_title));

    ShadowApplication app = shadowOf(about.getApplication());
    about.findViewById(R.id.about_web_link).performClick();
    Intent web = app.getNextStartedActivity();
    // The web link targets another activity by class name and passes the address in the "message"
    // extra.
    assertEquals("com.welviro.slnkappurl.WebAppDisplay", web.getComponent().getClassName());
    assertEquals("http://www.example.com", web.getStringExtra("message"));

    about.findViewById(R.id.about_pdf_link).performClick();
    Intent pdf = app.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, pdf.getAction());
    assertEquals("application/pdf", pdf.getType());
    // From here Robolectric starts only activities that resolve; with no PDF viewer installed, the
    // second click must start nothing and must not crash About.
    app.checkActivities(true);
    about.findViewById(R.id.about_pdf_link).performClick();
    assertNull(app.getNextStartedActivity());

    Toolbar toolbar = about.findViewById(R.id.toolbar);
    assertNotNull(toolbar.getNavigationIcon());
    PreferenceHostActivityTest.clickUp(toolbar);
    assertTrue(about.isFinishing());
  }
}
