/*
 * Prints every event the generator reports while parsing the XML file named by the first
 * command-line argument, one event a line, showing each path and attribute map in the collections'
 * own printed form.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import li.earth.urchin.twic.xml.XMLEventGenerator;
import li.earth.urchin.twic.xml.XMLListener;

/**
 * Prints each event of the XML file named on the command line, one a line.
 */
public class PrintEvents implements XMLListener {

    @Override
    public void startDocument() {
        System.out.println("startDocument");
    }

    @Override
    public void startContainer(List<String> path, Map<String,String> attrs) {
        System.out.println("startContainer " + path + " " + attrs);
    }

    @Override
    public void item(List<String> path, Map<String,String> attrs, String text) {
        // The text is quoted so that empty text, or text ending in whitespace, stays visible in
        // the output.
        System.out.println("item " + path + " " + attrs + " '" + text + "'");
    }

    @Override
    public void endContainer(List<String> path) {
        System.out.println("endContainer " + path);
    }

    @Override
    public void endDocument() {
        System.out.println("endDocument");
    }

    public static void main(String[] args) throws Exception {
        // The try-with-resources closes the file whether parse returns or throws.
        try (InputStream in = new FileInputStream(args[0])) {
            new XMLEventGenerator(new PrintEvents()).parse(in);
        }
    }
}
