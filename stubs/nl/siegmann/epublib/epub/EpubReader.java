// Stand-in for epublib's EpubReader, for this project's build and Robolectric runs: reads the zip,
// META-INF/container.xml, the OPF manifest and spine, and the NCX table of contents.
package nl.siegmann.epublib.epub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;

public class EpubReader {

    /**
     * Only the table of contents is filled here, whereas epublib's readEpub also loads the
     * metadata, spine and all resources into the book.
     */
    public Book readEpub(InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (entry.isDirectory()) continue;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = zip.read(buffer); n != -1; n = zip.read(buffer)) out.write(buffer, 0, n);
            entries.put(entry.getName(), out.toByteArray());
        }

        Book book = new Book();
        // Here a missing container.xml throws IOException and one without a rootfile gives an
        // empty book, whereas epublib falls back to the package path OEBPS/content.opf.
        Element rootfile = first(parse(entries.get("META-INF/container.xml")), "rootfile");
        if (rootfile == null) return book;
        String opfPath = rootfile.getAttribute("full-path");
        Document opf = parse(entries.get(opfPath));

        Map<String, Resource> byId = new HashMap<>();
        Map<String, Resource> byHref = new HashMap<>();
        String ncxPath = null;
        NodeList items = opf.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String href = resolve(opfPath, item.getAttribute("href"));
            Resource resource = new Resource(item.getAttribute("id"), entries.get(href), href);
            byId.put(resource.getId(), resource);
            byHref.put(href, resource);
            if ("application/x-dtbncx+xml".equals(item.getAttribute("media-type"))) ncxPath = href;
        }
        Element spine = first(opf, "spine");
        if (spine != null && byId.containsKey(spine.getAttribute("toc"))) {
            ncxPath = byId.get(spine.getAttribute("toc")).getHref();
        }
        if (ncxPath == null || entries.get(ncxPath) == null) return book;

        Element navMap = first(parse(entries.get(ncxPath)), "navMap");
        if (navMap != null) {
            readNavPoints(navMap, ncxPath, byHref, book.getTableOfContents().getTocReferences());
        }
        return book;
    }

    private static void readNavPoints(Element parent, String ncxPath, Map<String, Resource> byHref,
                                      List<TOCReference> into) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element) || !"navPoint".equals(node.getLocalName())) continue;
            Element navPoint = (Element) node;
            Element label = child(navPoint, "navLabel");
            Element text = label == null ? null : child(label, "text");
            Element content = child(navPoint, "content");
            String src = content == null ? "" : content.getAttribute("src");
            // The part after '#' is dropped here, whereas epublib keeps it as the reference's
            // fragment id.
            int hash = src.indexOf('#');
            if (hash >= 0) src = src.substring(0, hash);
            TOCReference reference = new TOCReference(
                    text == null ? "" : text.getTextContent().trim(), byHref.get(resolve(ncxPath, src)));
            into.add(reference);
            readNavPoints(navPoint, ncxPath, byHref, reference.getChildren());
        }
    }

    private static Element child(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) return (Element) node;
        }
        return null;
    }

    private static Element first(Document document, String localName) {
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    /** A zip path for href, taken relative to the folder of the file that names it. */
    private static String resolve(String basePath, String href) {
        href = URLDecoder.decode(href.replace("+", "%2B"), StandardCharsets.UTF_8);
        int slash = basePath.lastIndexOf('/');
        String joined = (slash < 0 ? "" : basePath.substring(0, slash + 1)) + href;
        Deque<String> parts = new ArrayDeque<>();
        for (String part : joined.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) parts.pollLast();
            else parts.addLast(part);
        }
        return String.join("/", parts);
    }

    private static Document parse(byte[] xml) throws IOException {
        if (xml == null) throw new IOException("Missing EPUB entry");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // NCX and XHTML files name external DTDs; none is fetched.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IOException("Cannot parse EPUB XML", e);
        }
    }
}
