/**
 * Treats null, the text "null" in any case, and whitespace-only strings as blank; the null check
 * short-circuits before trim is reached.
 */
public final class TextUtil {
	
	protected static final boolean isBlank(final String value) {
        boolean blank = false;
        if (value == null || "null".equalsIgnoreCase(value)) {
            blank = true;
        }
        if (blank || value.trim().length() == 0) {
            blank = true;
        }
        return blank;
    }
}
