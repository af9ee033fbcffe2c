// Stand-in for epublib's TableOfContents, for this project's build and Robolectric runs.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TableOfContents {
    private final List<TOCReference> tocReferences = new ArrayList<>();

    public List<TOCReference> getTocReferences() {
        return tocReferences;
    }

    /** The resources the entries point to, each once, in the order the table first names them. */
    public List<Resource> getAllUniqueResources() {
        Set<Resource> result = new LinkedHashSet<>();
        collect(tocReferences, result);
        return new ArrayList<>(result);
    }

    private static void collect(List<TOCReference> references, Set<Resource> result) {
        for (TOCReference reference : references) {
            if (reference.getResource() != null) result.add(reference.getResource());
            collect(reference.getChildren(), result);
        }
    }
}
