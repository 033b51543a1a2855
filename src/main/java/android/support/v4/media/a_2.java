package android.support.v4.media;

/**
 * Synthetic helper left by the minifier where a cast to a row class that is never built was
 * removed; the caller throws right after, so this only takes the value and does nothing.
 */
public final class a_2 {

    private a_2() {
    }

    public static void a(Object value) {
    }
}
