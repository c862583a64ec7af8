/*
 * Static helpers that wrap a Java Stream into a new stream carrying a context, running totals,
 * indices, sliding windows, chunks, zipped pairs or a one-item lookahead, plus collectors,
 * checked-exception loops and a per-thread ambient value. Most operators pull from the source's
 * iterator or spliterator and rewrap it as a sequential ordered stream whose onClose closes the
 * source, so closing the result releases the input. Each operator consumes its source, so one
 * source stream can feed only one operator. The nested builder classes only carry arguments from
 * stage to stage and end by calling the matching static method.
 */
package ninja.hibernate.weft;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import ninja.hibernate.weft.internal.CollectorsEx;
import ninja.hibernate.weft.internal.Zips;

/**
 * Non-instantiable holder; every operator is a static method and every builder is a nested class
 * whose last stage calls one of them.
 */
public final class StreamCtx {
  private StreamCtx() {}

  // ---------------------------------------------------------------------
  // Core contextual types
  // ---------------------------------------------------------------------
  public record WithCtx<T, C>(T item, C ctx) {}
  /**
   * The index is an int, filled by indexed and indexedSequential; LongIndexed covers the long
   * case.
   */
  public record Indexed<T>(int index, T item) {}

  // ---------------------------------------------------------------------
  // attach/scanContext/mapWith/scanLeft/windowed/...
  // ---------------------------------------------------------------------
  public static <T, C> Stream<WithCtx<T, C>> attach(Stream<T> source, C ctx) {
    // Only source is checked; ctx may be null and the same reference sits in every WithCtx, so
    // later changes to a mutable context show in all rows.
    Objects.requireNonNull(source);
    return source.map(t -> new WithCtx<>(t, ctx));
  }

  /** Start building a context-attachment pipeline. */
  public static <T> AttachBuilder<T> attach(Stream<T> source) {
    // Builders hold the stream and defer the call; a stream can be operated on only once, so a
    // second terminal call on the same builder fails with IllegalStateException from the stream.
    return new AttachBuilder<>(source);
  }

  /** Fluent builder for attach. */
  public static final class AttachBuilder<T> {
    private final Stream<T> source;

    private AttachBuilder(Stream<T> source) {
      this.source = Objects.requireNonNull(source);
    }

    /** Attach a constant context (nullable allowed) and return the stream. */
    public <C> Stream<WithCtx<T, C>> context(C ctx) {
      return StreamCtx.attach(source, ctx);
    }
  }

  public static <T, C, R> Stream<R> mapWith(Stream<T> source, C ctx, BiFunction<C, T, R> fn) {
    Objects.requireNonNull(source);
    Objects.requireNonNull(fn);
    // ctx is captured once and passed as the first argument for every item; the mapping is lazy,
    // so fn runs only as the result is consumed.
    return source.map(t -> fn.apply(ctx, t));
  }

  /** Start building a map-with pipeline (apply function with a constant context). */
  public static <T> MapWithBuilder<T> mapWith(Stream<T> source) {
    return new MapWithBuilder<>(source);
  }

  public static final class MapWithBuilder<T> {
    private final Stream<T> source;

    private MapWithBuilder(Stream<T> source) {
      this.source = Objects.requireNonNull(source);
    }

    /** Provide the constant context (nullable allowed). */
    public <C> MapStage<C> context(C ctx) {
      return new MapStage<>(ctx);
    }

    /**
     * Inner (non-static) class so it can read the enclosing builder's source; it is created only
     * through context().
     */
    public final class MapStage<C> {
      private final C ctx;

      private MapStage(C ctx) {
        this.ctx = ctx;
      }

      /** Apply function: fn(ctx, item) -> result */
      public <R> Stream<R> map(BiFunction<C, T, R> fn) {
        return StreamCtx.mapWith(source, ctx, fn);
      }
    }
  }

  /**
   * Like {@link #mapWith(Stream, Object, BiFunction)} but applies a minimum
   * interval between outputs. Sleeps as needed after pulling the next item,
   * before applying the function.
   */
  public static <T, C, R> Stream<R> mapWithRateLimited(
      Stream<T> source, C ctx, BiFunction<C, T, R> fn, Duration minInterval) {
    Objects.requireNonNull(source);
    Objects.requireNonNull(fn);
    Objects.requireNonNull(minInterval);
    // Converted once; e.g. Duration.ofMillis(100) gives 100_000_000 ns as the minimum gap between
    // consecutive fn calls.
    final long nanos = minInterval.toNanos();
    final Iterator<T> it = source.iterator();

    Iterator<R> out =
        new Iterator<>() {
          // -1 marks that nothing has been emitted yet, so the first item is never delayed.
          private long last = -1L;

          @Override
          public boolean hasNext() {
            return it.hasNext();
          }

          @Override
          public R next() {
            // The item is pulled before waiting, so the time spent producing it counts toward the
            // interval.
            T t = it.next();
            long now = System.nanoTime();
            if (last != -1L) {
              long elapsed = now - last;
              // Worked case: nanos 100_000_000 and elapsed 30_000_000 leave remaining 70_000_000,
              // a sleep of 70 ms plus 0 ns; remaining 1_500_000 splits into 1 ms and 500_000 ns,
              // keeping the nanos part within the 0..999_999 range Thread.sleep accepts.
              long remaining = nanos - elapsed;
              if (remaining > 0) {
                try {
                  Thread.sleep(remaining / 1_000_000L, (int) (remaining % 1_000_000L));
                } catch (InterruptedException e) {
                  // The interrupt flag is restored and the item is emitted without the rest of the
                  // wait; while the flag stays set, later Thread.sleep calls throw at once, so
                  // following items are not delayed either.
                  Thread.currentThread().interrupt();
                  // fall through and proceed
                }
              }
            }
            // Stamped after sleeping but before fn runs, so fn's own run time counts toward the
            // next gap.
            last = System.nanoTime();
            return fn.apply(ctx, t);
          }
        };

    var sp =
        Spliterators.spliteratorUnknownSize(out, Spliterator.ORDERED | Spliterator.NONNULL);
    // Closing the returned stream closes source; the same pattern recurs in the other
    // iterator-backed operators below.
    return StreamSupport.stream(sp, false).onClose(source::close);
  }

  /** Fluent builder for rate-limited map-with. */
  public static <T> MapWithRateLimitedBuilder<T> mapWithRateLimited(Stream<T> source) {
    return new MapWithRateLimitedBuilder<>(source);
  }

  public static final class MapWithRateLimitedBuilder<T> {
    private final Stream<T> source;

    private MapWithRateLimitedBuilder(Stream<T> source) {
      this.source = Objects.requireNonNull(source);
    }

    public <C> MapperStage<C> context(C ctx) {
      return new MapperStage<>(ctx);
    }

    public final class MapperStage<C> {
      private final C ctx;

      private MapperStage(C ctx) {
        this.ctx = ctx;
      }

      public <R> IntervalStage<C, R> map(BiFunction<C, T, R> fn) {
        return new IntervalStage<>(ctx, fn);
      }
    }

    /**
     * Last stage: holds ctx and fn until minInterval supplies the Duration and the stream is
     * built.
     */
    public final class IntervalStage<C, R> {
      private final C ctx;
      private final BiFunction<C, T, R> fn;

      private IntervalStage(C ctx, BiFunction<C, T, R> fn) {
        this.ctx = ctx;
        this.fn = fn;
      }

      /** Apply min interval between emissions. */
      public Stream<R> minInterval(Duration minInterval) {
        return StreamCtx.mapWithRateLimited(source, ctx, fn, minInterval);
      }
    }
  }

  /**
   * Emits the seed first and then each running value, so n items give n + 1 outputs; e.g. seed 0
   * and items 1, 2, 3 with addition yield 0, 1, 3, 6, and an empty source yields only 0.
   */
  public static <T, U> Stream<U> scanLeft(Stream<T> source, U seed, BiFunction<U, T, U> fn) {
    Objects.requireNonNull(source);
    Objects.requireNonNull(fn);
    Iterator<T> it = source.iterator();

    Iterator<U> out =
        new Iterator<>() {
          private U acc = seed;
          // first keeps hasNext true before the source is touched, which is how the seed is
          // emitted even for empty input.
          private boolean first = true;

          @Override
          public boolean hasNext() {
            return first || it.hasNext();
          }

          @Override
          public U next() {
            if (first) {
              first = false;
              return acc;
            }
            // acc is replaced by fn's result, so each output is the value fn returned for that
            // step.
            acc = fn.apply(acc, it.next());
            return acc;
          }
        };

    var sp =
        Spliterators.spliteratorUnknownSize(out, Spliterator.ORDERED | Spliterator.NONNULL);
    return StreamSupport.stream(sp, false).onClose(source::close);
  }

  /** Start building a scanLeft pipeline: provide seed, then accumulate. */
  public static <T> ScanLeftBuilder<T> scanLeft(Stream<T> source) {
    return new ScanLeftBuilder<>(source);
  }

  public static final class ScanLeftBuilder<T> {
    private final Stream<T> source;

    private ScanLeftBuilder(Stream<T> source) {
      this.source = Objects.requireNonNull(source);
    }

    /** Set the seed; the next stage applies the accumulator. */
    public <U> AccumulateStage<U> seed(U seed) {
      return new AccumulateStage<>(seed);
    }

    public final class AccumulateStage<U> {
      private final U seed;

      private AccumulateStage(U seed) {
        this.seed = seed;
      }

      /** Terminal: accumulate fn(acc, t) as we scan. */
      public Stream<U> combine(BiFunction<U, T, U> fn) {
        return StreamCtx.scanLeft(source, seed, fn);
      }
    }
  }

  /**
   * Sliding windows of exactly size items, advancing by one; e.g. size 3 over 1..5 gives [1,2,3],
   * [2,3,4], [3,4,5], and fewer than size items give no window at all.
   */
  public static <T> Stream<List<T>> windowed(Stream<T> source, int size) {
    Objects.requireNonNull(source);
    if (size <= 0) throw new IllegalArgumentException("size");
    Iterator<T> it = source.iterator();

    Iterator<List<T>> out =
        new Iterator<>() {
          final Deque<T> buf = new ArrayDeque<>(size);

          @Override
          public boolean hasNext() {
            // hasNext does the filling, pulling until the buffer is full or the source ends; a
            // partial final window is reported as absent.
            while (buf.size() < size && it.hasNext()) {
              buf.addLast(it.next());
            }
            return buf.size() == size;
          }

          @Override
          public List<T> next() {
            // Covers next() called without a prior hasNext(); if the source runs short, it.next()
            // throws NoSuchElementException.
            while (buf.size() < size) {
              buf.addLast(it.next());
            }
            // Snapshot taken before the buffer slides; List.copyOf gives an unmodifiable list and
            // throws NullPointerException on a null item.
            List<T> win = List.copyOf(buf);
            buf.removeFirst();
            // After sliding, one more item is pulled so the buffer is full again; if the source is
            // exhausted the buffer stays one short and hasNext returns false.
            if (it.hasNext()) buf.addLast(it.next());
            return win;
          }
        };

    var sp =
        Spliterators.spliteratorUnknownSize(out, Spliterator.ORDERED | Spliterator.NONNULL);
    return StreamSupport.stream(sp, false).onClose(source::close);
  }

  /** Start building a windowed pipeline: set size to get the stream. */
  public static <T> WindowedBuilder<T> windowed(Stream<T> source) {
    return new WindowedBuilder<>(source);
  }

  public static final class WindowedBuilder<T> {
    private final Stream<T> source;

    private WindowedBuilder(Stream<T> source) {
      this.source = Objects.requireNonNull(source);
    }

    public Stream<List<T>> size(int size) {
      return StreamCtx.windowed(source, size);
    }
  }

  /**
   * Applies zipper to the k-th items of a and b and ends with the shorter input; e.g. [1,2,3] and
   * [x,y] give zipper(1,x), zipper(2,y).
   */
  public static <A, B, O> Stream<O> zip(
      Stream<? extends A> a, Stream<? extends B> b, BiFunction<? super A, ? super B, ? extends O> zipper) {
    Objects.requireNonNull(a);
    Objects.requireNonNull(b);
    Objects.requireNonNull(zipper);
    Iterator<? extends A> ia = a.iterator();
    Iterator<? extends B> ib = b.iterator();

    Iterator<O> it =
        new Iterator<>() {
          @Override
          public boolean hasNext() {
            // Short-circuit &&: once a has ended, b is not asked for another item.
            return ia.hasNext() && ib.hasNext();
          }

          @Override
          public O next() {
            return zipper.apply(ia.next(), ib.next());
          }
        };

    var sp =
        Spliterators.spliteratorUnknownSize(
            it,
            Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE);
    // Closing the result closes a and then b.
    return StreamSupport.stream(sp, false).onClose(() -> {
      a.close();
      b.close();
    });
  }

  /**
   * A List is indexed in place and read lazily with get(i) when the stream runs; any other
   * collection is first copied into an ArrayList, so its iteration order at call time fixes the
   * indices.
   */
  public static <T> Stream<Indexed<T>> indexed(Collection<T> in) {
    Objects.requireNonNull(in);
    if (in instanceof List<T> list) {
      return IntStream.range(0, list.size()).mapToObj(i -> new Indexed<>(i, list.get(i)));
    }
    List<T> list = new ArrayList<>(in);
    return IntStream.range(0, list.size()).mapToObj(i -> new Indexed<>(i, list.get(i)));
  }

  /** Start building indexed(collection). */
  public static IndexedBuilder indexed() {
    return new IndexedBuilder();
  }

  public static final class IndexedBuilder {
    private IndexedBuilder() {}
    public <T> Stream<Indexed<T>> collection(Collection<T> in) {
      return StreamCtx.indexed(in);
    }
  }

  public static <T> Stream<Indexed<T>> indexedSequential(Stream<T> in) {
    Objects.requireNonNull(in);
    AtomicLong idx = new AtomicLong(0);
    // One counter shared by the mapping lambda; indices follow the order map is applied in, which
    // matches encounter order only when the stream is sequential.
    return in.map(t -> new Indexed<>((int) idx.getAndIncrement(), t));
  }

  /** Start building indexedSequential(stream). */
  public static IndexedSequentialBuilder indexedSequential() {
    return new IndexedSequentialBuilder();
  }

  public static final class IndexedSequentialBuilder {
    private IndexedSequentialBuilder() {}
    public <T> Stream<Indexed<T>> stream(Stream<T> in) {
      return StreamCtx.indexedSequential(in);
    }
  }

  /**
   * Emit items paired with the evolving context. Context starts as 'seed', then
   * for each item i: ctx_{i+1} = evolve(ctx_i, i).
   */
  public static <T, C> Stream<WithCtx<T, C>> scanContext(
      Stream<T> source, C seed, BiFunction<C, T, C> evolve) {
    Objects.requireNonNull(source);
    Objects.requireNonNull(evolve);
    Iterator<T> it = source.iterator();

    // Mutable holder because the anonymous iterator can capture only effectively final locals; c
    // carries the running context between next() calls.
    var ctxRef =
        new Object() {
          C c = seed;
        };
    Iterator<WithCtx<T, C>> out =
        new Iterator<>() {
          @Override
          public boolean hasNext() {
            return it.hasNext();
          }

          @Override
          public WithCtx<T, C> next() {
            T t = it.next();
            // The context is evolved before the row is built, so each row holds the context after
            // its own item and the seed itself is never emitted; e.g. seed 0 and evolve (c, t) ->
            // c + 1 over a, b give (a,1), (b,2).
            ctxRef.c = evolve.apply(ctxRef.c, t);
            return new WithCtx<>(t, ctxRef.c);
          }
        };

    var sp =
        Spliterators.spliteratorUnknownSize(out, Spliterator.ORDERED | Spliterator.NONNULL);
    return StreamSupport.stream(sp, false).onClose(source::close);
  }

  /** Start building a scanContext pipeline. */
  public static <T> ScanContextBuilder<T> scanContext(Stream<T> source) {
    return new ScanContextBuilder<>(source);
  }

  public static final class ScanContextBuilder<T> {
    private final Stream<T> source;

    private ScanContextBuilder(Stream<T> source) {
      this.source = Objects.requireNonNull(source);
    }

    /** Seed context, then evolve function(ctx, item). */
    public <C> EvolveStage<C> context(C seed) {
      return new EvolveStage<>(seed);
    }

    public final class EvolveStage<C> {
      private final C seed;

      private EvolveStage(C seed) {
        this.seed = seed;
      }

      /**
       * Terminal: evolve context across items.
       * Returns WithCtx rows carrying both item and evolved context.
       */
      public Stream<WithCtx<T, C>> evolve(BiFunction<C, T, C> evolve) {
        return StreamCtx.scanContext(source, seed, evolve);
      }
    }
  }

  // ---------------------------------------------------------------------
  // Fluent terminal: collect with any Collector (incl. weft collectors)
  // ---------------------------------------------------------------------

  /**
   * Terminal collection with any Collector. Use this when you want a single
   * entry point like {@code collect(CollectorsEx.groupBy(keyFn))} in a fluent pipeline.
   */
  public static <T, A, R> R collect(Stream<T> source, Collector<? super T, A, R> collector) {
    Objects.requireNonNull(source);
    Objects.requireNonNull(collector);
    // Plain delegation to Stream.collect, which is terminal and consumes source.
    return source.collect(collector);
  }

  // ---------------------------------------------------------------------
  // Custom collector: reducingContext
  //   - Useful when you fold into a context C (e.g., StringBuilder, counters)
  //   - Only contract is accumulator/combiner on C; finisher is identity.
  // ---------------------------------------------------------------------

  /**
   * Collector that accumulates into a context {@code C} and returns it.
   *
   * Example: StringBuilder concatenation, counting maps, etc.
   *
   * @param supplier  initial context factory
   * @param accumulator mutates the context with the next item
   * @param combiner  merges two contexts in parallel scenarios
   */
  public static <T, C> Collector<T, C, C> reducingContext(
      Supplier<C> supplier,
      BiConsumer<C, T> accumulator,
      BinaryOperator<C> combiner) {
    Objects.requireNonNull(supplier);
    Objects.requireNonNull(accumulator);
    Objects.requireNonNull(combiner);
    // IDENTITY_FINISH makes the container from supplier the result itself; on a parallel stream
    // each split gets its own container from supplier, and combiner merges them.
    return Collector.of(
        supplier,
        accumulator,
        combiner,
        Collector.Characteristics.IDENTITY_FINISH);
  }

  // ---------------------------------------------------------------------
  // Ambient context helpers (thread-local)
  //   - Minimal, safe scoping around a nested computation.
  // ---------------------------------------------------------------------

  private static final ThreadLocal<Object> AMBIENT = new ThreadLocal<>();

  /** Read the current ambient context (cast at call site). */
  @SuppressWarnings("unchecked")
  public static <C> C getAmbient() {
    // Returns null when no scope is active on this thread; the cast is unchecked, so a wrong C
    // surfaces as ClassCastException where the caller uses the value.
    return (C) AMBIENT.get();
  }

  /** RAII-style scope for ambient context; restores the previous value on close. */
  public static final class Scope<C> implements AutoCloseable {
    /**
     * Value in effect when this scope opened; close puts it back.
     */
    private final Object prev;
    private boolean closed = false;

    /**
     * The ThreadLocal is set for the constructing thread only, so the scope must be closed on that
     * same thread to restore it.
     */
    public Scope(C ctx) {
      this.prev = AMBIENT.get();
      AMBIENT.set(ctx);
    }

    @Override
    public void close() {
      // closed makes close idempotent, so a second close cannot overwrite a value set by a later
      // scope. Scopes must close in reverse order: opening A then B and closing A first restores
      // the pre-A value while B is still open, and closing B then sets A again.
      if (!closed) {
        closed = true;
        AMBIENT.set(prev);
      }
    }
  }

  /**
   * Run {@code body} with {@code ctx} as ambient context; restores afterwards.
   */
  public static <C, R> R withAmbient(C ctx, Supplier<R> body) {
    // try-with-resources restores the previous value even when body throws.
    try (Scope<C> s = new Scope<>(ctx)) {
      return body.get();
    }
  }


  // ---- filterMap: map then drop nulls ----
  public static <T, R> Stream<R> filterMap(Stream<T> src, Function<? super T, ? extends R> m) {
    Objects.requireNonNull(src);
    Objects.requireNonNull(m);
    // flatMap with an empty stream for null results drops them; non-null results pass through in
    // order.
    return src.flatMap(t -> {
      R r = m.apply(t);
      return (r == null) ? Stream.<R>empty() : Stream.of(r);
    });
  }

  // Optional convenience that threads context explicitly
  public static <T, C, R> Stream<R> filterMapWith(
      Stream<T> src, C ctx, BiFunction<? super C, ? super T, ? extends R> m) {
    // src is checked inside filterMap; ctx may be null and is passed to every call.
    Objects.requireNonNull(m);
    return filterMap(src, t -> m.apply(ctx, t));
  }

  // ---- mapWhile: stop at first empty Optional ----
  public static <T, R> Stream<R> mapWhile(Stream<T> src, Function<? super T, Optional<R>> m) {
    Objects.requireNonNull(src);
    Objects.requireNonNull(m);
    // src.spliterator() is a terminal operation on src, so src cannot be reused after this call.
    Spliterator<R> sp = new ninja.hibernate.weft.internal.Spliterators.MapWhile<>(src.spliterator(), m);
    return StreamSupport.stream(sp, false).onClose(src::close);
  }

  // ---- takeWhile / dropWhile ----
  public static <T> Stream<T> takeWhile(Stream<T> src, Predicate<? super T> p) {
    Objects.requireNonNull(src);
    Objects.requireNonNull(p);
    // Thin wrapper over the standard Stream.takeWhile; it adds only the up-front null checks, as
    // dropWhile below does.
    return src.takeWhile(p);
  }

  public static <T> Stream<T> dropWhile(Stream<T> src, Predicate<? super T> p) {
    Objects.requireNonNull(src);
    Objects.requireNonNull(p);
    return src.dropWhile(p);
  }

  // ---- chunked(size) ----
  public static <T> Stream<List<T>> chunked(Stream<T> src, int size) {
    Objects.requireNonNull(src);
    // Size is validated before src.spliterator() is taken, so an invalid size leaves src
    // unconsumed.
    if (size <= 0) throw new IllegalArgumentException("size");
    Spliterator<List<T>> sp = new ninja.hibernate.weft.internal.Spliterators.Chunked<>(src.spliterator(), size);
    return StreamSupport.stream(sp, false).onClose(src::close);
  }

  public static <T> ChunkedBuilder<T> chunked(Stream<T> src) {
    return new ChunkedBuilder<>(src);
  }

  public static final class ChunkedBuilder<T> {
    /**
     * size stays 0 until size(n) is called; stream() without it throws IllegalArgumentException.
     */
    private final Stream<T> src; private int size;
    private ChunkedBuilder(Stream<T> src) { this.src = Objects.requireNonNull(src); }
    /**
     * size is not validated here; chunked checks it when stream() runs, and a later size(n) call
     * overwrites an earlier one.
     */
    public ChunkedBuilder<T> size(int n) { this.size = n; return this; }
    public Stream<List<T>> stream() { return StreamCtx.chunked(src, size); }
  }

// ---- zipStrict / zipLongest ----
  public static <A,B> Stream<Pair<A,B>> zipStrict(Stream<? extends A> a, Stream<? extends B> b) {
    // This method itself checks neither argument before handing both to Zips.strict.
    return Zips.strict(a, b);
  }

  public static <A,B> Stream<Pair<A,B>> zipLongest(
      Stream<? extends A> a, Stream<? extends B> b,
      Supplier<? extends A> padA, Supplier<? extends B> padB) {
    // Only the pad suppliers are checked at this level.
    Objects.requireNonNull(padA); Objects.requireNonNull(padB);
    return Zips.longest(a, b, padA, padB);
  }

  public static <A> ZipBuilder<A> zip(Stream<? extends A> a) {
    return new ZipBuilder<>(a);
  }

  public static final class ZipBuilder<A> {
    private final Stream<? extends A> a;
    private ZipBuilder(Stream<? extends A> a) { this.a = Objects.requireNonNull(a); }
    public <B> Stream<Pair<A,B>> strict(Stream<? extends B> b) { return StreamCtx.zipStrict(a,b); }
    public <B> Stream<Pair<A,B>> longest(Stream<? extends B> b, Supplier<? extends A> padA, Supplier<? extends B> padB) {
      return StreamCtx.zipLongest(a,b,padA,padB);
    }
    /**
     * with(b).using(f) ends in the plain zip above, which stops at the shorter stream; strict and
     * longest go through Zips instead.
     */
    public <B> ZipperStage<B> with(Stream<? extends B> b) { return new ZipperStage<>(b); }
    public final class ZipperStage<B> {
      private final Stream<? extends B> b;
      private ZipperStage(Stream<? extends B> b) { this.b = Objects.requireNonNull(b); }
      public <O> Stream<O> using(BiFunction<? super A, ? super B, ? extends O> f) { return StreamCtx.zip(a,b,f); }
    }
  }

// ---- collectors ----
  public static <T, K> Collector<T, ?, List<T>> distinctBy(Function<? super T, ? extends K> keyFn) {
    // Thin forwarders so the CollectorsEx collectors are reachable from StreamCtx, e.g.
    // StreamCtx.collect(s, StreamCtx.groupBy(keyFn)).
    return CollectorsEx.distinctBy(keyFn);
  }

  public static <T, K> Collector<T, ?, Map<K, List<T>>> groupBy(Function<? super T, ? extends K> keyFn) {
    return CollectorsEx.groupBy(keyFn);
  }

// ---- peekable ----

  /** Pairs each item with the following one; the last item gets null as next. */
  public static <T> Stream<Lookahead<T>> peekable(Stream<T> src) {
    Objects.requireNonNull(src);
    Iterator<T> it = src.iterator();
    // Calling hasNext here pulls from the source at call time, not at the terminal operation; an
    // empty source gives an empty stream that still closes src.
    if (!it.hasNext()) return Stream.<Lookahead<T>>empty().onClose(src::close);
    Iterator<Lookahead<T>> out = new Iterator<>() {
      // The field initializer runs it.next() as the iterator is built, so prev always holds the
      // item waiting to be emitted. Example: 1, 2, 3 gives (1,2), (2,3), (3,null); a single item x
      // gives only (x,null).
      T prev = it.next();
      boolean lastEmitted = false;
      // Only the flag decides hasNext, because one pending item stays in prev until the row with a
      // null next is emitted.
      @Override public boolean hasNext() { return !lastEmitted; }
      @Override public Lookahead<T> next() {
        if (it.hasNext()) {
          T curr = it.next();
          Lookahead<T> la = new Lookahead<>(prev, curr);
          prev = curr;
          return la;
        } else {
          lastEmitted = true;
          return new Lookahead<>(prev, null);
        }
      }
    };
    Spliterator<Lookahead<T>> sp = Spliterators.spliteratorUnknownSize(out,
        Spliterator.ORDERED | Spliterator.NONNULL);
    return StreamSupport.stream(sp, false).onClose(src::close);
  }

// ---- indexedLong ----

  /** Pairs each item with a long index starting at 0. */
  public static <T> Stream<LongIndexed<T>> indexedLong(Stream<T> src) {
    return indexedLong(src, 0L);
  }

  public static <T> Stream<LongIndexed<T>> indexedLong(Stream<T> src, long startAt) {
    Objects.requireNonNull(src);
    Iterator<T> it = src.iterator();
    Iterator<LongIndexed<T>> out = new Iterator<>() {
      // Counts from startAt; e.g. startAt 10 over a, b, c gives 10, 11, 12. i++ is evaluated
      // before it.next(), by Java's left-to-right argument order.
      long i = startAt;
      @Override public boolean hasNext() { return it.hasNext(); }
      @Override public LongIndexed<T> next() { return new LongIndexed<>(i++, it.next()); }
    };
    Spliterator<LongIndexed<T>> sp = Spliterators.spliteratorUnknownSize(out,
        Spliterator.ORDERED | Spliterator.NONNULL);
    return StreamSupport.stream(sp, false).onClose(src::close);
  }

// ---- foldTry / forEachTry ----
  @FunctionalInterface public interface CheckedBiFunction<A, B, R> { R apply(A a, B b) throws Exception; }
  /**
   * Checked counterparts of BiFunction and Consumer, so lambdas passed to foldTry and forEachTry
   * may throw checked exceptions.
   */
  @FunctionalInterface public interface CheckedConsumer<T> { void accept(T t) throws Exception; }

  public static <T,A> A foldTry(Stream<T> src, A identity, CheckedBiFunction<A, T, A> f) throws Exception {
    Objects.requireNonNull(src); Objects.requireNonNull(f);
    A acc = identity;
    // Sequential loop over the iterator, so f runs in encounter order and the first exception
    // stops the fold and propagates unchanged; src is not closed here and stays the caller's to
    // close.
    for (Iterator<T> it = src.iterator(); it.hasNext(); ) acc = f.apply(acc, it.next());
    return acc;
  }

  public static <T> void forEachTry(Stream<T> src, CheckedConsumer<T> action) throws Exception {
    Objects.requireNonNull(src); Objects.requireNonNull(action);
    // Same loop shape as foldTry; items after a failing one are never pulled, and src is left
    // open.
    for (Iterator<T> it = src.iterator(); it.hasNext(); ) action.accept(it.next());
  }

}
