package s8;

/**
 * The key string is stored data. Renaming it loses counts already saved, which then read as 0.
 */
public class PrefKeys {
    /** The count of pushes not yet opened. */
    public static final String PUSH_COUNT_KEY = "PUSH_COUNT";
}
