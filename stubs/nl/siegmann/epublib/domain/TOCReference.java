// Stand-in for epublib's TOCReference, for this project's build and Robolectric runs: one entry of
// the NCX table of contents.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

public class TOCReference {
    private final String title;
    private final Resource resource;
    private final List<TOCReference> children = new ArrayList<>();

    public TOCReference(String title, Resource resource) {
        this.title = title;
        this.resource = resource;
    }

    public String getTitle() {
        return title;
    }

    public Resource getResource() {
        return resource;
    }

    public String getResourceId() {
        return resource == null ? null : resource.getId();
    }

    public List<TOCReference> getChildren() {
        return children;
    }
}
