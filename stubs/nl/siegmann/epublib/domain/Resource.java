// Stand-in for epublib's Resource, for this project's build and Robolectric runs: one manifest item
// of an EPUB with its bytes.
package nl.siegmann.epublib.domain;

public class Resource {
    private final String id;
    private final String href;
    private final byte[] data;

    public Resource(String id, byte[] data, String href) {
        this.id = id;
        this.data = data;
        this.href = href;
    }

    public String getId() {
        return id;
    }

    public String getHref() {
        return href;
    }

    public byte[] getData() {
        return data;
    }
}
