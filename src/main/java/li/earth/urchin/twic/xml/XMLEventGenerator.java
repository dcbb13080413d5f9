/*
 * Adapts a SAX parser to XMLListener callbacks by classifying each element either as a text item
 * or as a container of child elements. The parse methods feed input to one configured reader,
 * which calls back into this handler. startElement, characters and endElement share four pieces of
 * state: the element path, the current attributes, a text buffer and a flag saying whether a child
 * element has just ended. A container is announced only when its first child starts, and an
 * element with no children is reported as one item with its text, possibly empty.
 */
package li.earth.urchin.twic.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Turns SAX callbacks into the simplified events of {@link XMLListener}.
 */
public class XMLEventGenerator implements ContentHandler {

    private static final boolean DEFAULT_TRIM_LEADING_WHITESPACE = true;

    /**
     * Created before any constructor body runs, so a failure here surfaces as the SAXException the
     * constructors declare.
     */
    private final XMLReader parser = XMLReaderFactory.createXMLReader();

    private final boolean trimLeadingWhitespace;

    /**
     * Insertion-ordered, so listeners are called in the order they were added, and a listener
     * added twice is called once.
     */
    private final Set<XMLListener> listeners;

    /**
     * Qualified names from the root down to the current element; it is null between documents,
     * which is how startDocument and endDocument detect misuse.
     */
    private List<String> path;

    /**
     * A read-only view of path, so it reflects later pushes and pops; a listener that needs the
     * path after its callback returns must copy it.
     */
    private List<String> unmodifiablePath;

    /**
     * Attributes of the innermost open element until its first child starts or it ends, and null
     * afterwards, which tells startElement that the enclosing container was already announced.
     */
    private Map<String,String> attrs;

    private StringBuilder sb;

    // set once an element has ended: the enclosing element then holds child elements,
    // so further character data in it is refused.
    private boolean elementContent;

    /**
     * Disables external general and parameter entities and external DTD loading before registering
     * this object as the handler; a reader that does not recognise one of these features makes
     * construction throw.
     */
    public XMLEventGenerator(boolean trimLeadingWhitespace) throws SAXException {
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.setContentHandler(this);
        this.trimLeadingWhitespace = trimLeadingWhitespace;

        listeners = new LinkedHashSet<XMLListener>();
    }

    public XMLEventGenerator() throws SAXException {
        this(DEFAULT_TRIM_LEADING_WHITESPACE);
    }

    public XMLEventGenerator(boolean trimLeadingWhitespace, XMLListener... listeners) throws SAXException {
        this(trimLeadingWhitespace);
        this.listeners.addAll(Arrays.asList(listeners));
    }

    public XMLEventGenerator(XMLListener... listeners) throws SAXException {
        this(DEFAULT_TRIM_LEADING_WHITESPACE, listeners);
    }

    public void addListener(XMLListener listener) {
        listeners.add(listener);
    }

    public void removeListener(XMLListener listener) {
        listeners.remove(listener);
    }

    public void parse(InputSource in) throws IOException, SAXException {
        // a parse that failed never reached endDocument, so forget the document it left started
        path = null;
        parser.parse(in);
    }

    public void parse(Reader in) throws IOException, SAXException {
        parse(new InputSource(in));
    }

    public void parse(InputStream in) throws IOException, SAXException {
        parse(new InputSource(in));
    }

    public void parse(String uri) throws IOException, SAXException {
        parse(new InputSource(uri));
    }

    @Override
    public void startDocument() throws SAXException {
        // A non-null path means a document is in progress. endDocument clears it, and parse clears
        // it before each document, so one generator can parse documents one after another, even
        // after a failed one, but not nested.
        if (path != null) {
            throw new SAXException("startDocument called when a document is already started");
        }
        path = new ArrayList<String>();
        unmodifiablePath = Collections.unmodifiableList(path);
        sb = new StringBuilder();

        fireStartDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        if (path == null) {
            throw new SAXException("endDocument called when a document has not been started");
        }
        // An element still on the path means the document closed with elements left open.
        if (!path.isEmpty()) {
            throw new SAXException("endDocument called when elements have not been ended");
        }
        path = null;
        unmodifiablePath = null;
        sb = null;
        
        fireEndDocument();
    }

    @Override
    public void startElement(String uri, String localname, String qname, Attributes attrs) throws SAXException {
        // Text already gathered means the element would mix text and children; for example,
        // <a>x<b/></a> fails here when b starts.
        if (sb.length() != 0) {
            throw new SAXException(new IllegalStateException(
                    "cannot start an element when there is already character data " + path
            ));
        }

        assert attrs != null;
        // The path check skips the root. For <a><b/><c/></a>, starting b fires startContainer for
        // [a] with a's attributes, but starting c does not, because ending b set attrs to null.
        if (!path.isEmpty() && this.attrs != null) {
            // the enclosing element gets its first child, so announce it as a container
            fireStartContainer();
        }
        // Pushed after the announcement, so startContainer receives the parent's path rather than
        // the child's.
        path.add(qname);
        this.attrs = toMap(attrs);
        elementContent = false;
    }

    /**
     * Keys are qualified names in document order; an element without attributes gets an empty map,
     * never null.
     */
    private Map<String,String> toMap(Attributes attrs) {
        Map<String,String> map = new LinkedHashMap<String,String>(attrs.getLength());
        for (int i = 0; i < attrs.getLength(); i++) {
            // TODO: this will lose namespaces.  Decide if this is important enough to keep
            map.put(attrs.getQName(i), attrs.getValue(i));
        }
        return map;
    }

    @Override
    public void setDocumentLocator(Locator loc) {
        // do nothing
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
        // do nothing
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        // do nothing
    }

    @Override
    public void characters(char[] buf, int off, int len) throws SAXException {
        // Only the start of an element's text is trimmed. A chunk "  ab" at off 0 with len 4
        // becomes off 2 with len 2, and everything after the first kept character stays, including
        // trailing whitespace.
        if (trimLeadingWhitespace && sb.length() == 0) {
            // in a document, every element captures its own whitespace.
            int end = off+len;
            while (off < end && Character.isWhitespace(buf[off])) off++;
            // now, off is the index of the first nonwhitespace character, or the end of the chunk.
            len = end - off;
        }
        // Whitespace-only chunks between elements stop here, so indentation neither enters the
        // buffer nor trips the check below; with trimming off, such indentation fails at this
        // check or at the next startElement.
        if (len == 0) {
            return;
        }

        if (elementContent) {
            throw new SAXException(new IllegalStateException(
                    "cannot add character data when there is already element item"
            ));
        }

        sb.append(buf, off, len);
    }

    @Override
    public void ignorableWhitespace(char[] buf, int off, int len) {
        // do nothing
    }

    @Override
    public void processingInstruction(String target, String data) {
        // do nothing
    }

    @Override
    public void skippedEntity(String name) {
        // do nothing
    }

    @Override
    public void endElement(String uri, String localname, String qname) throws SAXException {
        // A just-ended child means this element was a container; otherwise it is a leaf and gets
        // one item, so <b/> inside a gives item([a, b], {}, "").
        if (elementContent) {
            fireEndContainer();
        }
        else {
            fireItem();
            sb.setLength(0);
        }
        // Popped only after the events, so listeners receive the path of the ending element
        // itself.
        path.remove(path.size()-1);

        attrs = null;
        // Marks the parent as holding element content, so further non-empty text in it is refused
        // and its own end fires endContainer.
        elementContent = true;
    }

    /**
     * Each fire method stops at the first listener that fails; a RuntimeException is wrapped in a
     * SAXException, so the parse aborts and later listeners miss that event.
     */
    private void fireStartDocument() throws SAXException {
        for (XMLListener listener : listeners) {
            try {
                listener.startDocument();
            } catch (RuntimeException e) {
                throw new SAXException("a listener threw a runtime exception", e);
            }
        }
    }

    private void fireEndDocument() throws SAXException {
        for (XMLListener listener : listeners) {
            try {
                listener.endDocument();
            } catch (RuntimeException e) {
                throw new SAXException("a listener threw a runtime exception", e);
            }
        }
    }

    private void fireStartContainer() throws SAXException {
        assert attrs != null;
        for (XMLListener listener : listeners) {
            try {
                listener.startContainer(unmodifiablePath, attrs);
            } catch (RuntimeException e) {
                throw new SAXException("a listener threw a runtime exception", e);
            }
        }
    }

    private void fireItem() throws SAXException {
        String text = sb.toString();

        assert attrs != null;
        assert text != null;
        for (XMLListener listener : listeners) {
            try {
                listener.item(unmodifiablePath, attrs, text);
            } catch (RuntimeException e) {
                throw new SAXException("a listener threw a runtime exception", e);
            }
        }
    }

    private void fireEndContainer() throws SAXException {
        for (XMLListener listener : listeners) {
            try {
                listener.endContainer(unmodifiablePath);
            } catch (RuntimeException e) {
                throw new SAXException("a listener threw a runtime exception", e);
            }
        }
    }
}
