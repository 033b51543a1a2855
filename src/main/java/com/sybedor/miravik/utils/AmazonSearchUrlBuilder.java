package com.sybedor.miravik.utils;

/**
 * Amazon affiliate settings read from repair reports, shared by every search link the app
 * builds.
 */
public final class AmazonSearchUrlBuilder {

    public static String affiliateTag = "";

    public static String amazonDomain = "";

    /** The VIN of the repair report the links are built for. */
    private static String reportText = "";

    private AmazonSearchUrlBuilder() {
    }

    public static void setReportText(String text) {
        reportText = text == null ? "" : text;
    }

    /**
     * Amazon search link for the part of a fix such as "Replace Oxygen Sensor" (the leading
     * "Replace"/"Replaced" is dropped), tagged with the affiliate tag. Null while no report is set
     * or the report named no Amazon domain.
     */
    public static String buildSearchUrl(String fixText) {
        if (fixText == null || reportText.isEmpty() || amazonDomain == null || amazonDomain.isEmpty()) {
            return null;
        }
        String part = fixText.trim().replaceFirst("(?i)^replaced?\\s+", "");
        try {
            String url = "https://www.amazon." + amazonDomain + "/s?k=" + java.net.URLEncoder.encode(part, "UTF-8");
            if (affiliateTag != null && !affiliateTag.isEmpty()) {
                url += "&tag=" + java.net.URLEncoder.encode(affiliateTag, "UTF-8");
            }
            return url;
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }
}
