package e.a.a.i1;

/**
 * Stand-in for the purchase verification service's result kinds: a passed, b failed, c unknown.
 */
public enum i_2 {
    a, b, c
}
