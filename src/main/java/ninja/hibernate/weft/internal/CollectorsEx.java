package ninja.hibernate.weft.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/** Collector helpers not provided by {@link Collectors}. */
public final class CollectorsEx {
    private CollectorsEx() {}

    /** Keep the first element seen for each distinct key, preserving encounter order. */
    public static <T, K> Collector<T, ?, List<T>> distinctBy(Function<? super T, ? extends K> keyFn) {
        Objects.requireNonNull(keyFn);
        class Acc {
            final LinkedHashMap<K, Boolean> seen = new LinkedHashMap<>();
            final ArrayList<T> out = new ArrayList<>();

            void add(T t) {
                // putIfAbsent returns null only for a new key, so a later element with an equal
                // key is dropped and the first one kept.
                if (seen.putIfAbsent(keyFn.apply(t), Boolean.TRUE) == null) {
                    out.add(t);
                }
            }

            Acc combine(Acc r) {
                // Right-hand elements are replayed through add, so keys already kept on the left
                // win; the left part precedes the right in encounter order, so the first
                // occurrence still survives.
                r.out.forEach(this::add);
                return this;
            }
        }
        return Collector.of(Acc::new, Acc::add, (l, r) -> l.combine(r), a -> a.out);
    }

    /** Group into a {@link LinkedHashMap} (keys in first-seen order; values in encounter order). */
    public static <T, K> Collector<T, ?, Map<K, List<T>>> groupBy(Function<? super T, ? extends K> keyFn) {
        Objects.requireNonNull(keyFn);
        return Collectors.groupingBy(keyFn, LinkedHashMap::new, Collectors.toList());
    }
}
