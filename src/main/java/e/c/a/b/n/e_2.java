package e.c.a.b.n;

/**
 * Declares no members of its own, so it behaves exactly as e.c.a.b.e.b.
 */
public class e_2 extends e.c.a.b.e.b {}
