/*
 * Hands back the very string it gets, null included, so stored values are saved exactly as given.
 */
package unnamed;

/**
 * Encoder of stored values. Like {@link com.xmiles.step_xmiles.StringLookup} it hides nothing here:
 * it returns its argument as it is.
 */
public final class StringEncoder {

    private StringEncoder() {
    }

    public static String encode(String value) {
        return value;
    }
}
