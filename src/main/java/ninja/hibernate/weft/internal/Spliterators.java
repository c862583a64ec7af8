/*
 * Wraps an upstream spliterator to produce derived elements one at a time. MapWhile maps each
 * element through a function that returns an Optional, and ends the stream at the first empty
 * result. Chunked gathers consecutive elements into lists of a fixed maximum size. Both pull from
 * upstream only inside tryAdvance and never split, so they run sequentially in encounter order.
 */
package ninja.hibernate.weft.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Function;

/** Spliterator-backed operations. */
public final class Spliterators {
    private Spliterators() {}

    /** {@code takeWhile} enriched: maps and stops at the first empty result. */
    public static final class MapWhile<T, R> implements Spliterator<R> {
        private final Spliterator<T> up;
        private final Function<? super T, Optional<R>> f;
        /**
         * Set once the mapping function returns empty; after that, tryAdvance returns false at
         * once without pulling any more upstream elements.
         */
        private boolean done;

        public MapWhile(Spliterator<T> up, Function<? super T, Optional<R>> f) {
            this.up = up;
            this.f = f;
        }

        @Override
        public boolean tryAdvance(Consumer<? super R> action) {
            if (done) return false;
            boolean advanced = up.tryAdvance(t -> {
                Optional<R> or = f.apply(t);
                if (or.isPresent()) action.accept(or.get());
                else done = true;
            });
            // When upstream had an element but it mapped to empty, advanced is true while done is
            // now set, so false is returned and action was not called.
            return advanced && !done;
        }

        @Override
        public Spliterator<R> trySplit() { return null; }

        @Override
        public long estimateSize() { return done ? 0 : up.estimateSize(); }

        @Override
        public int characteristics() {
            return Spliterator.ORDERED | Spliterator.NONNULL;
        }
    }

    /** Reshape a stream into {@link List}s of up to {@code size} elements, lazily. */
    public static final class Chunked<T> implements Spliterator<List<T>> {
        private final Spliterator<T> up;
        private final int size;

        public Chunked(Spliterator<T> up, int size) {
            this.up = up;
            this.size = size;
        }

        @Override
        public boolean tryAdvance(Consumer<? super List<T>> action) {
            ArrayList<T> buf = new ArrayList<>(size);
            // With size 3 over five elements this yields [a,b,c] and then [d,e]; with size 0 the
            // loop never runs, so no chunk is emitted.
            while (buf.size() < size && up.tryAdvance(buf::add)) {
                // fall out when either the chunk is full or upstream is exhausted
            }
            if (buf.isEmpty()) return false;
            action.accept(buf);
            return true;
        }

        @Override
        public Spliterator<List<T>> trySplit() { return null; }

        @Override
        public long estimateSize() {
            if (size == 0) return 0;
            long u = up.estimateSize();
            // Ceiling division: 10 elements with size 3 gives (10+2)/3 = 4 chunks. The MAX_VALUE
            // check avoids overflow when upstream reports an unknown size, and max(1, …) reports
            // at least one chunk.
            return u == Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(1, (u + size - 1) / size);
        }

        @Override
        public int characteristics() {
            return Spliterator.ORDERED | Spliterator.NONNULL;
        }
    }
}
