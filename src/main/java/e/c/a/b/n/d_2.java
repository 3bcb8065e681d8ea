package e.c.a.b.n;

/**
 * Declares no members of its own, so it behaves exactly as e.c.a.b.e.e.a.
 */
public class d_2 extends e.c.a.b.e.e.a {}
