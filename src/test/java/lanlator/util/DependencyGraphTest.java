/*
 * Checks the rules a dependency graph keeps when names are registered with their dependencies:
 * names are trimmed, new names are added in first-mention order, dependencies are resolved
 * transitively, blank, null or repeated names are refused, and any registration that would close a
 * cycle is refused. The string graph covers most cases and a generic Integer graph covers the
 * rest.
 */
package lanlator.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class DependencyGraphTest {
    static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    @Test
    public void keepsOrderAndTransitiveDependencies() {
        StringDependencyGraph graph = new StringDependencyGraph();
        graph.registerElement(" a ", "b");
        graph.registerElement("b", "c ");
        graph.registerElement("a", "d");

        // In the first call the dependency "b" is placed before "a". Names first seen in later
        // calls are appended, so "c" comes after "a" even though "b" needs it.
        assertEquals(list("b", "a", "c", "d"), List.copyOf(graph.getElements()));
        // Dependencies of "a" are its direct "b" and "d" plus "b"'s own "c". "c" is listed ahead
        // of "b" because "b" depends on it.
        assertEquals(list("c", "b", "d"), List.copyOf(graph.getDependencies("a")));
        assertTrue(graph.getDependencies("unknown").isEmpty());
    }

    @Test
    public void refusesMissingAndRepeatedNames() {
        StringDependencyGraph graph = new StringDependencyGraph();
        graph.registerElement("a", "b");
        // Repeating an identical registration is accepted.
        graph.registerElement("a", "b");

        assertThrows(IllegalArgumentException.class, () -> graph.registerElement(" "));
        assertThrows(IllegalArgumentException.class, () -> graph.registerElement("a", "c", ""));
        // " c" trims to the same name as "c", so naming one dependency twice in a single call is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> graph.registerElement("a", "c", " c"));
        assertThrows(IllegalArgumentException.class, () -> new DependencyGraph<Integer>().registerElement(null));
    }

    @Test
    public void refusesCycles() {
        StringDependencyGraph graph = new StringDependencyGraph();
        graph.registerElement("a", "b");
        graph.registerElement("b", "c");

        // Each call would close a loop: "b" to "a" through a→b, "c" to "a" through a→b→c, and "a"
        // to itself.
        assertThrows(DependencyGraph.CyclicReferenceException.class, () -> graph.registerElement("b", "a"));
        assertThrows(DependencyGraph.CyclicReferenceException.class, () -> graph.registerElement("c", "a"));
        assertThrows(DependencyGraph.CyclicReferenceException.class, () -> graph.registerElement("a", "a"));
        // The refused calls leave the graph exactly as it was before them.
        assertEquals(list("c", "b"), List.copyOf(graph.getDependencies("a")));

        DependencyGraph<Integer> numbers = new DependencyGraph<>();
        numbers.registerElement(1, 2, 3);
        numbers.registerElement(3, 2);
        // 3→2 is allowed because 2 does not depend on 3, and 2 is then listed before 3 for element
        // 1.
        assertEquals(Arrays.asList(2, 3), List.copyOf(numbers.getDependencies(1)));
    }
}
