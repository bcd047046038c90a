package e.a.a.i1;

/**
 * Stand-in for the purchase verification service's callback.
 */
public interface l_2 {
    void a(g_2 result);
}
