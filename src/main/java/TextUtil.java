public final class TextUtil {
	
	/**
	 * True for null, for the text "null" in any letter case, and for whitespace-only text.
	 */
	protected static final boolean isBlank(final String value) {
        boolean array = false;
        if (value == null || "null".equalsIgnoreCase(value)) {
            array = true;
        }
        // The first test short-circuits, so trim() is never reached with a null value.
        if (array || value.trim().length() == 0) {
            array = true;
        }
        return array;
    }
}
