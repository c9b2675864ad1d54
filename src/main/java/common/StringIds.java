/*
 * Each field aliases one R.string id, so callers outside the resource package use these names
 * instead of R directly. Nothing here loads or formats text. The ids just read the resource at use
 * time.
 */
package common;

import com.cisco.buttons.R;

/**
 * String ids of the about screen and the preference host's read-only snackbar.
 */
public final class StringIds {
    public static final int snackbarMessage = R.string.host_snackbar_message;
    public static final int appVersionLabel = R.string.about_app_version_label;
    public static final int manufacturerLabel = R.string.about_manufacturer_label;
    public static final int modelLabel = R.string.about_model_label;
    public static final int androidVersionLabel = R.string.about_android_version_label;
    /**
     * The Html ids come in pairs with the ids after them: pdfLinkHtml with pdfUri, and webLinkHtml
     * with webAddress.
     */
    public static final int infoHtml = R.string.about_info_html;
    public static final int pdfLinkHtml = R.string.about_pdf_link_html;
    public static final int pdfUri = R.string.about_pdf_uri;
    public static final int webLinkHtml = R.string.about_web_link_html;
    public static final int webAddress = R.string.about_web_address;
}
