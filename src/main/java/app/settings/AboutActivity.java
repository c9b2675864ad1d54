/*
 * Builds an about screen. After the base class inflates the layout and sets up the toolbar, it
 * fills labelled text views with the app version name and the device manufacturer, model and OS
 * release. It also renders HTML info text with tappable links and shows a logo that a subclass
 * chooses. Two clickable texts are wired up: one opens a PDF through a generic view intent, and
 * the other hands a web address to one specific external activity. Subclasses supply only the logo
 * resource, and the toolbar always shows an up arrow.
 */
package app.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import common.LayoutIds;
import common.StringIds;
import common.ViewIds;

abstract public class AboutActivity extends BaseToolbarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setContentView must run before the two populate steps, because both look up views in
        // this layout; the base override also sets up the toolbar at this point.
        setContentView(LayoutIds.aboutActivity);
        populateVersionInfo();
        setupPdfLink();
    }

    private void setupPdfLink()
    {
        final TextView tv = findViewById(ViewIds.pdfLinkText);
        tv.setVisibility(View.VISIBLE);
        final String pdf = getString(StringIds.pdfLinkHtml);
        tv.setText(Html.fromHtml(pdf, Html.FROM_HTML_MODE_LEGACY));
        tv.setOnClickListener(i -> onPdfClicked(i));
    }

    private void onPdfClicked(View view)
    {
        openPdf();
    }

    private void onWebClicked(View view)
    {
        String webAddress = getResources().getString(StringIds.webAddress);
        openWebApp(webAddress);
    }

    @Override
    public int getLayoutId()
    {
        return ViewIds.container;
    }

    private void populateVersionInfo()
    {
        // Stays empty if the package lookup fails, so the version line then shows the label
        // followed by a blank value.
        String versionName = "";

        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        final String versionApp = getString(StringIds.appVersionLabel);
        // The label becomes part of the format pattern, so with label Version and name 1.2 the
        // text is "Version : 1.2 ", including the trailing space.
        setTextById(ViewIds.appVersionText, String.format(versionApp + " : %s ", versionName));

        final String deviceVendor = getString(StringIds.manufacturerLabel);
        setTextById(ViewIds.manufacturerText, String.format(deviceVendor + " : %s ", Build.MANUFACTURER));

        final String deviceModel = getString(StringIds.modelLabel);
        setTextById(ViewIds.modelText, String.format(deviceModel + " : %s ", Build.MODEL));

        final String androidVersion = getString(StringIds.androidVersionLabel);
        setTextById(ViewIds.androidVersionText, String.format(androidVersion + " : %s ", Build.VERSION.RELEASE));

        TextView infoText = findViewById(ViewIds.infoText);
        infoText.setText(Html.fromHtml(getResources().getString(StringIds.infoHtml), Html.FROM_HTML_MODE_LEGACY));
        // LinkMovementMethod makes anchors in the rendered HTML respond to taps; without it the
        // links would display but do nothing.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView logoImage = findViewById(ViewIds.logoImage);
        logoImage.setImageResource(getLogoResource());

        final TextView tvUrl = findViewById(ViewIds.webLinkText);
        String html = getResources().getString(StringIds.webLinkHtml);
        tvUrl.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        // This view gets no movement method, so a tap anywhere on it triggers onWebClicked rather
        // than following a link inside the HTML.
        tvUrl.setOnClickListener(i -> onWebClicked(i));
    }

    abstract protected int getLogoResource();

    private void setTextById(int id, String text)
    {
        final TextView tv = findViewById(id);
        tv.setText(text);
    }

    private void openPdf()
    {
        final String pdfUri = getString(StringIds.pdfUri);

        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        // If no installed app handles this URI with the PDF type, startActivity throws
        // ActivityNotFoundException, which is caught below, so the tap simply does nothing.
        pdfIntent.setDataAndType(Uri.parse(pdfUri), "application/pdf");

        try
        {
            startActivity(pdfIntent);
        }
        catch (ActivityNotFoundException e)
        {
            // no app available to show the PDF
        }
    }

    private void openWebApp(String webUrl)
    {
        String fixedUri = webUrl;

        if (!webUrl.startsWith("http") && !webUrl.startsWith("https"))
        {
            fixedUri = "http://" + webUrl;
        }

        Intent intent = new Intent();

        // Targets one explicit activity by package and class name and passes the address in the
        // extra message; unlike openPdf, this method catches no ActivityNotFoundException.
        intent.setComponent(new ComponentName("com.cisco.appurl", "com.welviro.slnkappurl.WebAppDisplay"));
        intent.putExtra("hideSoftKeys", true);
        intent.putExtra("message", fixedUri);
        // FLAG_ACTIVITY_NEW_TASK is required because the start goes through the application
        // context rather than through this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getApplication().startActivity(intent);
    }

    @Override
    protected boolean showHomeAsUp()
    {
        // Makes setupToolbar turn on the up arrow for this screen.
        return true;
    }
}
