// Stand-in for epublib's Book, for this project's build and Robolectric runs.
package nl.siegmann.epublib.domain;

public class Book {
    private final TableOfContents tableOfContents = new TableOfContents();

    public TableOfContents getTableOfContents() {
        return tableOfContents;
    }
}
