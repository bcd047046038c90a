package in.mellavo;

/**
 * The notification channel that AlarmReceiver posts on.
 */
public class NotificationConfig {
    /**
     * Public and not final, so readers get whatever value was last assigned.
     */
    public static String channelId = "wordsearch_daily";
}
