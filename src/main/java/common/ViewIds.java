/*
 * Each field aliases one R.id value, so lookups through these names resolve to the same views as
 * the R ids.
 */
package common;

import com.cisco.buttons.R;

/**
 * View ids that the toolbar base, the preference host and the about screen look up.
 */
public final class ViewIds {
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarTitle = R.id.toolbar_title;
    /**
     * Despite its generic name, container maps to about_container, so it finds the about screen's
     * container and no other.
     */
    public static final int container = R.id.about_container;
    public static final int appVersionText = R.id.about_app_version;
    public static final int manufacturerText = R.id.about_manufacturer;
    public static final int modelText = R.id.about_model;
    public static final int androidVersionText = R.id.about_android_version;
    public static final int infoText = R.id.about_info;
    public static final int logoImage = R.id.about_logo;
    public static final int pdfLinkText = R.id.about_pdf_link;
    public static final int webLinkText = R.id.about_web_link;
}
