package ninja.hibernate.weft;

/** Current and next item; null when at end. */
public record Lookahead<T>(T current, T next) {}
