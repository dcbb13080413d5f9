package li.earth.urchin.twic.xml;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A simplified counterpart of {@link org.xml.sax.ContentHandler} with the
 * following modifications:
 * <ul>
 *     <li>
 *         Method calls are simplified to only 5 events
 *         <ul>
 *             <li>An open document event and its corresponding close document event</li>
 *             <li>An open container event and its corresponding close container event</li>
 *             <li>A text event</li>
 *         </ul>
 *     </li>
 *     <li>
 *         Paths are provided as an unmodifiable {@link java.util.List List&lt;String&gt;} holding the
 *         qualified names of the elements from the root down to the current one.
 *     </li>
 *     <li>Attributes are provided by {@link java.util.Map Map&lt;String, String&gt;} instead of SAX's Attributes interface</li>
 * </ul>
 *
 */
public interface XMLListener {

    /**
     * See {@link org.xml.sax.ContentHandler#startDocument ContentHandler.startDocument}
     * @throws SAXException if the listener fails
     */
    public void startDocument() throws SAXException;

    /**
     * See {@link org.xml.sax.ContentHandler#startElement ContentHandler.startElement}
     * @param attrs attributes of the element, keyed by qualified name
     * @param path This list is unmodifiable
     * @throws SAXException if the listener fails
     */
    public void startContainer(List<String> path, Map<String,String> attrs) throws SAXException;

    /**
     * See {@link org.xml.sax.ContentHandler#characters ContentHandler.characters}<br/>
     * @param text Used to be <i>char []</i>, but now is <i>String</i>
     * @param attrs attributes of the element, keyed by qualified name
     * @param path This list is unmodifiable
     * @throws SAXException if the listener fails
     */
    public void item(List<String> path, Map<String,String> attrs, String text) throws SAXException;

    /**
     * See {@link org.xml.sax.ContentHandler#endElement ContentHandler.endElement}
     * @param path This list is unmodifiable
     * @throws SAXException if the listener fails
     */
    public void endContainer(List<String> path) throws SAXException;

    /**
     * See {@link org.xml.sax.ContentHandler#endDocument ContentHandler.endDocument}
     * @throws SAXException if the listener fails
     */
    public void endDocument() throws SAXException;
}
