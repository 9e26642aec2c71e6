package lanlator.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Defines a dependency resolver. Elements and dependencies are <code>!= null</code>.
 */
public class DependencyGraph<T> {
    public static class CyclicReferenceException extends RuntimeException {
        /**
         * Constructor.
         * @param msg String message.
         * @param msgArgs Optional arguments of the messagge. It uses {@link String#format(String, Object...)}.
         */
        public CyclicReferenceException(String msg, Object... msgArgs) {
            super(msgArgs.length == 0 ? msg : String.format(msg, msgArgs));
        }
    }

    /**
     * Maps each element to its direct dependencies. Keys keep first-seen order. A new element's
     * dependencies are inserted before the element itself, and getElements exposes that order.
     */
    private final Map<T, Collection<T>> dependencyMap = new LinkedHashMap<>();

    /**
     * Converts a source element into a dependency element (for instance, trims a {@link String}-based element).
     * @param srcElement The source element.
     * @return The target element.
     */
    protected T convertElement(T srcElement) {
        return srcElement;
    }

    /**
     * Null never reaches convertElement, so overrides need no null check. An override may return
     * null to have the element treated as missing.
     */
    private T _convertElement(T srcElement) {
        if (srcElement == null) {
            return null;
        } else {
            return convertElement(srcElement);
        }
    }

    /**
     * Registers an element, adding the given dependencies to it.
     * @param element The element to register.
     * @param dependencies Optional list of dependencies required by the element.
     * @throws IllegalArgumentException Indicates the element is missing, or a dependency is missing or duplicated.
     * @throws CyclicReferenceException Indicates the dependencies caused the element to have a cyclic reference.
     */
    @SuppressWarnings("unchecked")
    public void registerElement(T element, T... dependencies) {
        element = _convertElement(element);
        if (element == null) {
            throw new IllegalArgumentException("Missing element");
        }

        // A re-registered element keeps its existing set and gains the new dependencies in place,
        // so registrations accumulate rather than replace.
        Collection<T> dependencyCollection = dependencyMap.get(element);
        if (dependencyCollection == null) {
            dependencyCollection = new LinkedHashSet<>();
        }

        // Duplicate detection covers this call only. A dependency already recorded by an earlier
        // registration is merged without error.
        Set<T> tmpDependencySet = new LinkedHashSet<>();
        int i=0;
        for (T dependency : dependencies) {
            dependency = _convertElement(dependency);
            if (dependency == null) {
                throw new IllegalArgumentException("Missing dependency at index " + i);
            } else if (tmpDependencySet.contains(dependency)) {
                throw new IllegalArgumentException(String.format("Duplicate dependency at index %d: %s", i, dependency));
            } else if (dependency.equals(element) || getDependencies(dependency).contains(element)) {
                // Checked before the dependency is recorded, so the graph never holds a cycle and
                // the lookup above always ends.
                throw new CyclicReferenceException("Cyclic reference for %s", dependency);
            } else {
                tmpDependencySet.add(dependency);
            }

            i++;
        }

        // Recorded only once every dependency has passed, so a refused registration changes nothing.
        for (T dependency : tmpDependencySet) {
            dependencyCollection.add(dependency);
            // Each dependency becomes an element of its own with no dependencies, so getElements
            // lists it even if it is never registered directly.
            if (!dependencyMap.containsKey(dependency)) {
                dependencyMap.put(dependency, new LinkedHashSet<>());
            }
        }

        if (!dependencyMap.containsKey(element)) {
            dependencyMap.put(element, dependencyCollection);
        }
    }

    private Collection<T> getDependencies(Collection<T> dependencies, T element) {
        element = _convertElement(element);
        if (element == null) {
            throw new IllegalArgumentException("Missing element");
        }

        if (dependencies == null) {
            dependencies = new LinkedHashSet<>();
        }

        Collection<T> tmpDeps = dependencyMap.get(element);
        if (tmpDeps == null) {
            tmpDeps = new LinkedHashSet<>();
        }

        if (tmpDeps.isEmpty()) {
            return tmpDeps;
        } else {
            for (T dependency : tmpDeps) {
                Collection<T> transitiveDeps = getDependencies(null, dependency);
                dependencies.addAll(transitiveDeps);
                dependencies.add(dependency);
            }
        }

        return dependencies;
    }

    /**
     * Retrieves the list of transitive dependencies of a given element.
     * @param element The element.
     * @return Dependency collection.
     */
    public Collection<T> getDependencies(T element) {
        // An unknown element yields an empty collection instead of an error.
        return getDependencies(null, element);
    }

    /**
     * Retrieves the collection of registered elements.
     * @return Element collection.
     */
    public Collection<T> getElements() {
        return this.dependencyMap.keySet();
    }
}
