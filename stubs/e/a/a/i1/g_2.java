package e.a.a.i1;

/**
 * Stand-in for the purchase verification service's result: a() gives its kind.
 */
public class g_2 {
    private final i_2 kind;

    g_2(i_2 kind) {
        this.kind = kind;
    }

    public i_2 a() {
        return kind;
    }
}
