package ninja.hibernate.weft;

/** Indexed item with a long index for large or unbounded streams. */
public record LongIndexed<T>(long index, T value) {}
