/*
 * Pins down the output of each StreamCtx operation on small literal inputs, then checks the rules
 * and edge cases. These include rejected sizes, zip length mismatch, lazy stopping, empty input,
 * ambient scope restoring, checked exceptions, parallel encounter order, close propagation and
 * rate-limit timing. Tests that use Pair, Lookahead or LongIndexed rely on those types' equals to
 * compare whole lists. The ambient tests depend on Scope instances being closed in the order they
 * are opened, which try-with-resources provides.
 */
package ninja.hibernate.weft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import ninja.hibernate.weft.StreamCtx.Indexed;
import ninja.hibernate.weft.StreamCtx.Scope;
import ninja.hibernate.weft.StreamCtx.WithCtx;
import ninja.hibernate.weft.internal.Spliterators;
import org.junit.jupiter.api.Test;

class StreamCtxTest {

  // ---- one test per job ----

  @Test
  void attach() {
    // attach pairs every element with the same context value, so both elements carry 7.
    assertEquals(List.of(new WithCtx<>("a", 7), new WithCtx<>("b", 7)),
        StreamCtx.attach(Stream.of("a", "b")).context(7).toList());
  }

  @Test
  void mapWith() {
    assertEquals(List.of(11, 12), StreamCtx.mapWith(Stream.of(1, 2)).context(10).map((c, t) -> c + t).toList());
  }

  @Test
  void mapWithRateLimited() {
    assertEquals(List.of("x1", "x2"), StreamCtx.mapWithRateLimited(Stream.of(1, 2))
        .context("x").map((c, t) -> c + t).minInterval(Duration.ZERO).toList());
  }

  @Test
  void scanLeft() {
    // The seed is emitted first, then each running total: 0, 0+1=1, 1+2=3, 3+3=6, giving four
    // outputs for three inputs.
    assertEquals(List.of(0, 1, 3, 6), StreamCtx.scanLeft(Stream.of(1, 2, 3)).seed(0).combine(Integer::sum).toList());
  }

  @Test
  void windowed() {
    // The windows slide by one and overlap, so 3 elements with size 2 give 3-2+1=2 windows.
    assertEquals(List.of(List.of(1, 2), List.of(2, 3)), StreamCtx.windowed(Stream.of(1, 2, 3)).size(2).toList());
  }

  @Test
  void zipWithZipper() {
    // Pairing stops at the shorter stream, so the third element 3 has no partner and is dropped.
    assertEquals(List.of("a1", "b2"),
        StreamCtx.zip(Stream.of(1, 2, 3)).with(Stream.of("a", "b")).using((n, s) -> s + n).toList());
  }

  @Test
  void indexedCollection() {
    // Both a List and an ArrayDeque are passed below, so two different kinds of collection must
    // yield the same indices.
    List<Indexed<String>> expected = List.of(new Indexed<>(0, "a"), new Indexed<>(1, "b"));
    assertEquals(expected, StreamCtx.indexed().collection(List.of("a", "b")).toList());
    assertEquals(expected, StreamCtx.indexed().collection(new ArrayDeque<>(List.of("a", "b"))).toList());
  }

  @Test
  void indexedSequential() {
    assertEquals(List.of(new Indexed<>(0, "a"), new Indexed<>(1, "b")),
        StreamCtx.indexedSequential().stream(Stream.of("a", "b")).toList());
  }

  @Test
  void scanContext() {
    // The context is evolved before it is attached: 0+1=1 goes with element 1, and 1+2=3 goes with
    // element 2.
    assertEquals(List.of(new WithCtx<>(1, 1), new WithCtx<>(2, 3)),
        StreamCtx.scanContext(Stream.of(1, 2)).context(0).evolve(Integer::sum).toList());
  }

  @Test
  void collect() {
    assertEquals("a,b", StreamCtx.collect(Stream.of("a", "b"), Collectors.joining(",")));
  }

  @Test
  void reducingContext() {
    StringBuilder sb = StreamCtx.collect(Stream.of("a", "b", "c"),
        StreamCtx.reducingContext(StringBuilder::new, StringBuilder::append, StringBuilder::append));
    assertEquals("abc", sb.toString());
  }

  @Test
  void ambientContext() {
    // While the scope is open, withAmbient overrides the value only for its body. After the scope
    // closes, no ambient value remains.
    try (Scope<String> s = new Scope<>("ctx")) {
      assertEquals("ctx", StreamCtx.getAmbient());
      assertEquals("in", StreamCtx.withAmbient("in", StreamCtx::getAmbient));
      assertEquals("ctx", StreamCtx.getAmbient());
    }
    assertNull(StreamCtx.getAmbient());
  }

  @Test
  void filterMapAndFilterMapWith() {
    // Elements whose mapping returns null are dropped: 1 and 3 map to null, and 2 and 4 map to 20
    // and 40.
    assertEquals(List.of(20, 40), StreamCtx.filterMap(Stream.of(1, 2, 3, 4), n -> n % 2 == 0 ? n * 10 : null).toList());
    assertEquals(List.of("b!"),
        StreamCtx.filterMapWith(Stream.of("a", "b"), "!", (c, t) -> t.equals("a") ? null : t + c).toList());
  }

  @Test
  void mapWhile() {
    // Output stops at the first empty Optional, so the 3 after -1 is never emitted even though it
    // is positive.
    assertEquals(List.of(2, 4), StreamCtx.mapWhile(Stream.of(1, 2, -1, 3),
        n -> n > 0 ? Optional.of(n * 2) : Optional.empty()).toList());
  }

  @Test
  void takeWhileAndDropWhile() {
    // takeWhile ends at the first failing element, so the trailing 1 is excluded. dropWhile keeps
    // that trailing 1 because dropping stops permanently at 3.
    assertEquals(List.of(1, 2), StreamCtx.takeWhile(Stream.of(1, 2, 3, 1), n -> n < 3).toList());
    assertEquals(List.of(3, 1), StreamCtx.dropWhile(Stream.of(1, 2, 3, 1), n -> n < 3).toList());
  }

  @Test
  void chunkedLastChunkMayBeShort() {
    assertEquals(List.of(List.of(1, 2), List.of(3, 4), List.of(5)),
        StreamCtx.chunked(Stream.of(1, 2, 3, 4, 5)).size(2).stream().toList());
  }

  @Test
  void zipStrictSameLength() {
    try (Stream<Pair<Integer, String>> s = StreamCtx.zip(Stream.of(1, 2)).strict(Stream.of("a", "b"))) {
      assertEquals(List.of(new Pair<>(1, "a"), new Pair<>(2, "b")), s.toList());
    }
  }

  @Test
  void zipLongest() {
    // The shorter left side is padded from its supplier (0). The right filler "-" goes unused
    // here.
    assertEquals(List.of(new Pair<>(1, "a"), new Pair<>(0, "b")),
        StreamCtx.zip(Stream.of(1)).longest(Stream.of("a", "b"), () -> 0, () -> "-").toList());
  }

  @Test
  void distinctBy() {
    // The first element for each key wins: "avocado" shares 'a' with "apple" and is dropped.
    assertEquals(List.of("apple", "banana"),
        StreamCtx.collect(Stream.of("apple", "avocado", "banana"), StreamCtx.distinctBy(s -> s.charAt(0))));
  }

  @Test
  void groupBy() {
    Map<Character, List<String>> m =
        StreamCtx.collect(Stream.of("pear", "apple", "peach"), StreamCtx.groupBy(s -> s.charAt(0)));
    assertEquals(Map.of('p', List.of("pear", "peach"), 'a', List.of("apple")), m);
    // Key order follows first appearance ('p' before 'a'), which a plain Map.of comparison would
    // not detect.
    assertEquals(List.of('p', 'a'), new ArrayList<>(m.keySet()));
  }

  @Test
  void peekable() {
    // Each element is paired with its successor, and the last one is paired with null.
    assertEquals(List.of(new Lookahead<>(1, 2), new Lookahead<>(2, 3), new Lookahead<>(3, null)),
        StreamCtx.peekable(Stream.of(1, 2, 3)).toList());
  }

  @Test
  void indexedLong() {
    assertEquals(List.of(new LongIndexed<>(10, "a"), new LongIndexed<>(11, "b")),
        StreamCtx.indexedLong(Stream.of("a", "b"), 10).toList());
    assertEquals(List.of(new LongIndexed<>(0, "x")), StreamCtx.indexedLong(Stream.of("x")).toList());
  }

  @Test
  void foldTry() throws Exception {
    assertEquals(6, StreamCtx.foldTry(Stream.of(1, 2, 3), 0, Integer::sum));
  }

  @Test
  void forEachTry() throws Exception {
    List<String> seen = new ArrayList<>();
    StreamCtx.forEachTry(Stream.of("a", "b"), seen::add);
    assertEquals(List.of("a", "b"), seen);
  }

  // ---- rules and error paths ----

  @Test
  void windowedAndChunkedSizes() {
    // A size of 0 is rejected for both operations. A chunked builder with no size set fails only
    // when stream() is called.
    assertThrows(IllegalArgumentException.class, () -> StreamCtx.windowed(Stream.of(1), 0));
    assertThrows(IllegalArgumentException.class, () -> StreamCtx.chunked(Stream.of(1), 0));
    assertThrows(IllegalArgumentException.class, () -> StreamCtx.chunked(Stream.of(1)).stream());
    // A Chunked spliterator built directly with size 0 reports an estimate of 0 rather than
    // failing.
    assertEquals(0, new Spliterators.Chunked<>(List.of(1, 2).spliterator(), 0).estimateSize());
    // A window larger than the input yields no windows at all, not a partial one.
    assertEquals(List.of(), StreamCtx.windowed(Stream.of(1, 2), 3).toList());
  }

  @Test
  void zipLengthMismatch() {
    // The second stream is both one shorter and one longer than the first. In each case the
    // failure surfaces during toList, which is why toList sits inside the lambda.
    for (List<Integer> b : List.of(List.of(1), List.of(1, 2, 3))) {
      assertThrows(IllegalArgumentException.class, () -> {
        try (Stream<Pair<Integer, Integer>> s = StreamCtx.zipStrict(Stream.of(1, 2), b.stream())) {
          s.toList();
        }
      });
    }
    // The shorter right side is padded with "-" once the single "a" runs out.
    assertEquals(List.of(new Pair<>(1, "a"), new Pair<>(2, "-")),
        StreamCtx.zipLongest(Stream.of(1, 2), Stream.of("a"), () -> 0, () -> "-").toList());
  }

  @Test
  void edgesOfMapWhileScanLeftAndPeekable() {
    List<Integer> pulled = new ArrayList<>();
    // The peek records what mapWhile actually pulls: it stops after -1 and never requests 2, so
    // the source is consumed lazily.
    assertEquals(List.of(1), StreamCtx.mapWhile(Stream.of(1, -1, 2).peek(pulled::add),
        n -> n > 0 ? Optional.of(n) : Optional.empty()).toList());
    assertEquals(List.of(1, -1), pulled);
    // With an empty source, scanLeft still emits the seed.
    assertEquals(List.of(5), StreamCtx.scanLeft(Stream.<Integer>empty(), 5, Integer::sum).toList());
    assertEquals(List.of(new Lookahead<>("x", null)), StreamCtx.peekable(Stream.of("x")).toList());
    assertEquals(List.of(), StreamCtx.peekable(Stream.empty()).toList());
  }

  @Test
  void ambientScopesRestore() {
    try (Scope<String> outer = new Scope<>("outer")) {
      // inner is closed twice. The first close restores "outer". The second close, made while
      // "later" is open, must leave "later" in place.
      Scope<String> inner = new Scope<>("inner");
      inner.close();
      assertEquals("outer", StreamCtx.getAmbient());
      try (Scope<String> later = new Scope<>("later")) {
        inner.close();
        assertEquals("later", StreamCtx.getAmbient());
      }
      // The exception from the body propagates unchanged, and the ambient value is still restored
      // to "outer" afterwards.
      assertThrows(IllegalStateException.class,
          () -> StreamCtx.withAmbient("body", () -> { throw new IllegalStateException(); }));
      assertEquals("outer", StreamCtx.getAmbient());
    }
  }

  @Test
  void foldTryAndForEachTryErrors() throws Exception {
    // An empty stream returns the initial value 5 untouched.
    assertEquals(5, StreamCtx.foldTry(Stream.<Integer>empty(), 5, Integer::sum));
    // The IOException escapes foldTry as itself, not wrapped, and it comes from element 2, so
    // element 3 is never reached.
    IOException e = assertThrows(IOException.class, () -> StreamCtx.foldTry(Stream.of(1, 2, 3), 0, (a, n) -> {
      if (n >= 2) throw new IOException("at " + n);
      return a + n;
    }));
    assertEquals("at 2", e.getMessage());
    List<String> seen = new ArrayList<>();
    assertThrows(IOException.class, () -> StreamCtx.forEachTry(Stream.of("a", "b", "c"), t -> {
      seen.add(t);
      if (t.equals("b")) throw new IOException(t);
    }));
    // Iteration stops at the element that threw, so "c" is never seen.
    assertEquals(List.of("a", "b"), seen);
  }

  @Test
  void distinctByParallelKeepsFirst() {
    // Even on a parallel stream, the first element per key in encounter order is kept, which
    // yields exactly 0 through 9.
    List<Integer> out = StreamCtx.collect(IntStream.range(0, 1000).boxed().parallel(),
        StreamCtx.distinctBy(n -> n % 10));
    assertEquals(IntStream.range(0, 10).boxed().toList(), out);
  }

  @Test
  void closingWrapperClosesSource() {
    AtomicBoolean closed = new AtomicBoolean();
    // Closing the returned stream must run the source's onClose handler.
    try (Stream<List<Integer>> s = StreamCtx.windowed(Stream.of(1, 2).onClose(() -> closed.set(true)), 1)) {
      assertEquals(List.of(List.of(1), List.of(2)), s.toList());
    }
    assertTrue(closed.get());
    AtomicBoolean emptyClosed = new AtomicBoolean();
    // Close is forwarded even for an empty source that is never traversed.
    StreamCtx.peekable(Stream.<Integer>empty().onClose(() -> emptyClosed.set(true))).close();
    assertTrue(emptyClosed.get());
  }

  @Test
  void rateLimitSpacesEmissions() {
    long t0 = System.nanoTime();
    // Three results need two gaps of at least 50 ms each, hence the 100 ms lower bound measured
    // with nanoTime.
    assertEquals(List.of(1, 2, 3),
        StreamCtx.mapWithRateLimited(Stream.of(1, 2, 3), null, (c, n) -> n, Duration.ofMillis(50)).toList());
    assertTrue(System.nanoTime() - t0 >= Duration.ofMillis(100).toNanos());
  }
}
