package e.a.a.i1;

/**
 * Stand-in for the purchase verification service, which no registry serves. No purchase is
 * verified here: each request answers b, failed (unpaid), unless a test's own call to
 * setAnswer says otherwise.
 */
public class j_2 {
    private static i_2 answer = i_2.b;

    public static void setAnswer(i_2 kind) {
        answer = kind;
    }

    public static void c(String sku, String purchaseToken, String payload, l_2 callback) {
        callback.a(new g_2(answer));
    }
}
