/*
 * Pairs elements from two streams position by position, either requiring equal lengths or padding
 * the shorter input. Each stream factory turns both inputs into iterators and wraps them in one of
 * the pairing iterators. It then exposes the result as a sequential, ordered stream. Closing the
 * returned stream closes both inputs. For the strict variant, closing first checks that neither
 * input has elements left, so the length check happens only when the caller closes the stream.
 */
package ninja.hibernate.weft.internal;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import ninja.hibernate.weft.Pair;

/** Zip variants that handle stream-length mismatch. */
public final class Zips {
    private Zips() {}

    /** Strict zip: throws when the inputs have different lengths. */
    public static final class Strict<A, B> implements Iterator<Pair<A, B>> {
        private final Iterator<A> ia;
        private final Iterator<B> ib;
        private boolean exhausted;

        public Strict(Iterator<A> ia, Iterator<B> ib) {
            this.ia = ia;
            this.ib = ib;
        }

        @Override
        public boolean hasNext() { return ia.hasNext() && ib.hasNext(); }

        @Override
        public Pair<A, B> next() {
            if (!hasNext()) {
                exhausted = true;
                throw new NoSuchElementException();
            }
            return new Pair<>(ia.next(), ib.next());
        }

        /** Call after consuming to verify the inputs were the same length. */
        public void validateExhausted() {
            // Once iteration has stopped at the shorter side, any element still left on either
            // side means the lengths differed: inputs of lengths 3 and 5 fail here, while lengths
            // 3 and 3 pass.
            if (ia.hasNext() || ib.hasNext()) {
                throw new IllegalArgumentException("zipStrict: length mismatch");
            }
        }
    }

    /** zipLongest wrapped in a Pair — pads the shorter side with the supplied placeholder. */
    public static final class Longest<A, B> implements Iterator<Pair<A, B>> {
        private final Iterator<A> ia;
        private final Iterator<B> ib;
        private final Supplier<? extends A> leftPad;
        private final Supplier<? extends B> rightPad;

        public Longest(Iterator<A> ia, Iterator<B> ib,
                       Supplier<? extends A> leftPad,
                       Supplier<? extends B> rightPad) {
            this.ia = ia;
            this.ib = ib;
            this.leftPad = leftPad;
            this.rightPad = rightPad;
        }

        @Override
        public boolean hasNext() { return ia.hasNext() || ib.hasNext(); }

        @Override
        public Pair<A, B> next() {
            // A pad supplier is called once per missing position, so inputs of lengths 3 and 1
            // give three pairs and two rightPad calls.
            A a = ia.hasNext() ? ia.next() : leftPad.get();
            B b = ib.hasNext() ? ib.next() : rightPad.get();
            return new Pair<>(a, b);
        }
    }

    @SuppressWarnings("unchecked")
    public static <A, B> Stream<Pair<A, B>> strict(Stream<? extends A> a, Stream<? extends B> b) {
        Iterator<? extends A> ia = a.iterator();
        Iterator<? extends B> ib = b.iterator();
        // The casts only change the declared wildcard element type of iterators that are read from
        // and never written to.
        Strict<A, B> it = new Strict<>((Iterator<A>) ia, (Iterator<B>) ib);
        Spliterator<Pair<A, B>> sp = java.util.Spliterators.spliteratorUnknownSize(it,
            Spliterator.ORDERED | Spliterator.NONNULL);
        return StreamSupport.stream(sp, /* parallel */ false)
            .onClose(() -> {
                // The finally block closes both source streams even when validateExhausted throws
                // on a length mismatch.
                try {
                    it.validateExhausted();
                } finally {
                    a.close(); b.close();
                }
            });
    }

    @SuppressWarnings("unchecked")
    public static <A, B> Stream<Pair<A, B>> longest(Stream<? extends A> a, Stream<? extends B> b,
                                                    Supplier<? extends A> leftPad,
                                                    Supplier<? extends B> rightPad) {
        Iterator<? extends A> ia = a.iterator();
        Iterator<? extends B> ib = b.iterator();
        Longest<A, B> it = new Longest<>((Iterator<A>) ia, (Iterator<B>) ib, leftPad, rightPad);
        Spliterator<Pair<A, B>> sp = java.util.Spliterators.spliteratorUnknownSize(it,
            Spliterator.ORDERED | Spliterator.NONNULL);
        return StreamSupport.stream(sp, false)
            .onClose(() -> { a.close(); b.close(); });
    }
}
