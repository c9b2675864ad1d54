package resourceids;

/**
 * Utility class for storing resource IDs
 */
public final class ResourceIds {
    /**
     * Constants are named by their hexadecimal value; each decimal literal equals that hex number.
     */
    public static final int id7f040030 = 2130968624;
    public static final int id7f040223 = 2130969123;
    public static final int id7f0402e5 = 2130969317;
}
