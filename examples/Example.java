/*
 * Prints one labelled line for each of several StreamCtx operations, all applied to the same five
 * integers. The calls mix two styles: builder chains such as mapWith(...).context(...).map(...)
 * and direct static calls such as mapWhile, foldTry and withAmbient. Each result is either a list
 * from toList or a collected or folded value.
 */
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import ninja.hibernate.weft.StreamCtx;

/** A short tour of weft: run with the built classes on the class path. */
public class Example {
  public static void main(String[] args) throws Exception {
    // The values 3, 1, 4, 1, 5 include a duplicate and both odd and even numbers. Each line calls
    // items.stream() anew because a Java stream can be traversed only once.
    List<Integer> items = List.of(3, 1, 4, 1, 5);

    System.out.println("mapWith:   " + StreamCtx.mapWith(items.stream()).context(10).map((c, n) -> c * n).toList());
    System.out.println("scanLeft:  " + StreamCtx.scanLeft(items.stream()).seed(0).combine(Integer::sum).toList());
    System.out.println("windowed:  " + StreamCtx.windowed(items.stream()).size(3).toList());
    System.out.println("chunked:   " + StreamCtx.chunked(items.stream()).size(2).stream().toList());
    System.out.println("zip:       " + StreamCtx.zip(items.stream()).with(Stream.of("a", "b", "c")).using((n, s) -> s + n).toList());
    System.out.println("mapWhile:  " + StreamCtx.mapWhile(items.stream(), n -> n < 5 ? Optional.of(n) : Optional.empty()).toList());
    System.out.println("peekable:  " + StreamCtx.peekable(items.stream()).toList());
    System.out.println("groupBy:   " + StreamCtx.collect(items.stream(), StreamCtx.groupBy(n -> n % 2 == 0 ? "even" : "odd")));
    System.out.println("foldTry:   " + StreamCtx.foldTry(items.stream(), 1, (a, n) -> a * n));
    // The method reference reads the ambient value while withAmbient holds it, so the line prints
    // "request-42".
    System.out.println("ambient:   " + StreamCtx.withAmbient("request-42", StreamCtx::getAmbient));
    // The 20 ms argument is the minimum spacing between emitted results, which is what
    // rateLimitSpacesEmissions checks with 50 ms.
    System.out.println("rate:      " + StreamCtx.mapWithRateLimited(items.stream(), "#", (c, n) -> c + n, Duration.ofMillis(20)).toList());
  }
}
