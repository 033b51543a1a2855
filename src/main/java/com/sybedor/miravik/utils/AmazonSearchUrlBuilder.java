package com.sybedor.miravik.utils;

/**
 * Amazon affiliate settings read from repair reports, shared by every search link the app
 * builds.
 */
public final class AmazonSearchUrlBuilder {

    public static String affiliateTag = "";

    public static String amazonDomain = "";

    private AmazonSearchUrlBuilder() {
    }
}
