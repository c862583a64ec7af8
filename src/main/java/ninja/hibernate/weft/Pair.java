package ninja.hibernate.weft;

/** Simple pair/tuple used by zip utilities. */
public record Pair<A,B>(A left, B right) {}
