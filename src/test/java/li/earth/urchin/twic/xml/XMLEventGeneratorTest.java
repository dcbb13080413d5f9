/*
 * Tests XMLEventGenerator by attaching Recorder listeners that turn each event into a string in a
 * list, then comparing that list with the expected strings. The parse helpers build a generator,
 * feed it XML through a StringReader and return the log. refusal expects the parse to fail with a
 * SAXException and returns it so a test can check its cause. The tests cover reader, stream,
 * InputSource and URI inputs, whitespace trimming, listener order, mixed content, entity loading
 * and reuse of one generator after a failed parse.
 */
package li.earth.urchin.twic.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLEventGeneratorTest {

    /** Records each event as a line, prefixed with its name, into a log that listeners may share. */
    private static class Recorder implements XMLListener {
        /**
         * The name is prefixed to every entry, so several recorders sharing one log can be told
         * apart and their relative order checked.
         */
        private final String name;
        private final List<String> log;

        Recorder(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        @Override
        public void startDocument() {
            log.add(name + "startDocument");
        }

        @Override
        public void startContainer(List<String> path, Map<String,String> attrs) {
            log.add(name + "startContainer " + path + " " + attrs);
        }

        @Override
        public void item(List<String> path, Map<String,String> attrs, String text) {
            log.add(name + "item " + path + " " + attrs + " '" + text + "'");
        }

        @Override
        public void endContainer(List<String> path) {
            log.add(name + "endContainer " + path);
        }

        @Override
        public void endDocument() {
            log.add(name + "endDocument");
        }
    }

    /**
     * Element b holds only the empty element c, so b is a container while a, c and d are leaves;
     * the newlines and indentation between elements are whitespace-only text.
     */
    private static final String NESTED = "<r id='1' v='2'>\n"
            + "  <a x='y'>one</a>\n"
            + "  <b>\n    <c/>\n  </b>\n"
            + "  <d>two</d>\n"
            + "</r>";

    /**
     * Elements with child elements give a startContainer and endContainer pair, and leaf elements
     * give a single item, with the empty c giving empty text. The whitespace between elements
     * yields no events when trimming is on.
     */
    private static final List<String> NESTED_EVENTS = Arrays.asList(
            "startDocument",
            "startContainer [r] {id=1, v=2}",
            "item [r, a] {x=y} 'one'",
            "startContainer [r, b] {}",
            "item [r, b, c] {} ''",
            "endContainer [r, b]",
            "item [r, d] {} 'two'",
            "endContainer [r]",
            "endDocument");

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns the log passed in, so a test can build, parse and assert in one expression.
     */
    private static List<String> parse(XMLEventGenerator generator, String xml, List<String> log) throws Exception {
        generator.parse(new StringReader(xml));
        return log;
    }

    /**
     * Each call gets a fresh log, so results from earlier parses never mix in.
     */
    private static List<String> parse(boolean trimLeadingWhitespace, String xml) throws Exception {
        List<String> log = new ArrayList<String>();
        return parse(new XMLEventGenerator(trimLeadingWhitespace, new Recorder("", log)), xml, log);
    }

    /**
     * Trimming is off, so whitespace next to a child element counts as text.
     */
    private static SAXException refusal(final String xml, XMLListener listener) throws Exception {
        final XMLEventGenerator generator = new XMLEventGenerator(false, listener);
        // assertThrows fails the test if the parse completes without a SAXException.
        return assertThrows(SAXException.class, () -> generator.parse(new StringReader(xml)));
    }

    @Test
    public void eachParseFormDeliversTheEventsOfANestedDocument() throws Exception {
        assertEquals(NESTED_EVENTS, parse(true, NESTED));

        List<String> fromStream = new ArrayList<String>();
        // The one-argument constructor must give the same events as trimming on, which shows that
        // trimming is the default.
        new XMLEventGenerator(new Recorder("", fromStream))
                .parse(new ByteArrayInputStream(NESTED.getBytes(StandardCharsets.UTF_8)));
        assertEquals(NESTED_EVENTS, fromStream);

        List<String> fromSource = new ArrayList<String>();
        new XMLEventGenerator(new Recorder("", fromSource)).parse(new InputSource(new StringReader(NESTED)));
        assertEquals(NESTED_EVENTS, fromSource);

        // The file is written as UTF-8 and reached through its file URI string.
        File file = folder.newFile("nested.xml");
        Files.write(file.toPath(), NESTED.getBytes(StandardCharsets.UTF_8));
        List<String> fromUri = new ArrayList<String>();
        new XMLEventGenerator(new Recorder("", fromUri)).parse(file.toURI().toString());
        assertEquals(NESTED_EVENTS, fromUri);
    }

    @Test
    public void leadingWhitespaceIsTrimmedByDefaultAndKeptWhenTrimmingIsOff() throws Exception {
        String leaf = "<a>  x &amp; y  </a>";
        // Entry 0 is startDocument, so entry 1 is the leaf's item. The &amp; entity arrives
        // decoded as &, and only the leading spaces are trimmed, while the trailing two stay.
        assertEquals("item [a] {} 'x & y  '", parse(true, leaf).get(1));
        assertEquals("item [a] {} '  x & y  '", parse(false, leaf).get(1));

        // With trimming off, the indentation beside the child a is text mixed with an element,
        // which ends the parse with an IllegalStateException as the cause.
        SAXException e = refusal("<r>\n  <a/>\n</r>", new Recorder("", new ArrayList<String>()));
        assertTrue(e.getCause() instanceof IllegalStateException);
    }

    @Test
    public void listenersAreCalledOnceEachInTheOrderAddedUntilRemoved() throws Exception {
        List<String> log = new ArrayList<String>();
        Recorder a = new Recorder("a ", log);
        Recorder b = new Recorder("b ", log);
        Recorder c = new Recorder("c ", log);
        // The constructor adds a then c; b is appended, adding a again gives no second call to a,
        // and removing c leaves a then b.
        XMLEventGenerator generator = new XMLEventGenerator(a, c);
        generator.addListener(b);
        generator.addListener(a);
        generator.removeListener(c);

        assertEquals(Arrays.asList(
                "a startDocument", "b startDocument",
                "a item [r] {} ''", "b item [r] {} ''",
                "a endDocument", "b endDocument"), parse(generator, "<r/>", log));
    }

    @Test
    public void mixedContentAndListenerFailuresEndTheParse() throws Exception {
        Recorder recorder = new Recorder("", new ArrayList<String>());
        // Text before a child element, and then text after one, are each refused.
        assertTrue(refusal("<r>x<a/></r>", recorder).getCause() instanceof IllegalStateException);
        assertTrue(refusal("<r><a/>x</r>", recorder).getCause() instanceof IllegalStateException);

        final RuntimeException failure = new RuntimeException("listener failed");
        Recorder failing = new Recorder("", new ArrayList<String>()) {
            @Override
            public void item(List<String> path, Map<String,String> attrs, String text) {
                throw failure;
            }
        };
        // The exception thrown by the listener's item call is the very instance carried as the
        // SAXException's cause.
        assertSame(failure, refusal("<r/>", failing).getCause());
    }

    @Test
    public void externalEntitiesAndDtdsAreNotLoaded() throws Exception {
        File secret = folder.newFile("secret.txt");
        Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // The DTD file does not exist and the entity points at a readable file. The parse still
        // succeeds, and the entity reference leaves the item's text empty, so neither is loaded.
        String xml = "<!DOCTYPE r SYSTEM '" + new File(folder.getRoot(), "missing.dtd").toURI() + "' ["
                + "<!ENTITY e SYSTEM '" + secret.toURI() + "'>]><r>&e;</r>";

        assertEquals(Arrays.asList("startDocument", "item [r] {} ''", "endDocument"), parse(true, xml));
    }

    @Test
    public void oneGeneratorParsesDocumentsOneAfterAnother() throws Exception {
        List<String> log = new ArrayList<String>();
        XMLEventGenerator generator = new XMLEventGenerator(new Recorder("", log));
        generator.parse(new StringReader("<r><a>1</a></r>"));
        assertThrows(SAXException.class, () -> generator.parse(new StringReader("<t>")));

        // The unclosed <t> emits only its startDocument before failing, with no endDocument. The
        // next parse starts over with its own startDocument, and its path holds only s, with
        // nothing left over from the failed document.
        assertEquals(Arrays.asList(
                "startDocument", "startContainer [r] {}", "item [r, a] {} '1'", "endContainer [r]", "endDocument",
                "startDocument",
                "startDocument", "item [s] {} '2'", "endDocument"), parse(generator, "<s>2</s>", log));
    }
}
