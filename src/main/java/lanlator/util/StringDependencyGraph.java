/*
 * Converts each source string by trimming surrounding whitespace, turning a blank or empty result
 * into null.
 */
package lanlator.util;

public class StringDependencyGraph extends DependencyGraph<String> {
    @Override
    protected String convertElement(String srcElement) {
        srcElement = srcElement.trim();
        return (srcElement.isEmpty() ? null : srcElement);
    }
}
