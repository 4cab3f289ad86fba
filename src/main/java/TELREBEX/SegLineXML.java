/*
 * Reads a segmentation line from an XML node: the text of the first Name descendant, and the first
 * Array descendant parsed as whitespace-separated numbers.
 */
package TELREBEX;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SegLineXML {

    private String name;
    private double[] array;

    public String getName() { return name; }
    /** one depth per A-scan, in B-scan pixels */
    public double[] getArray() { return array; }

    public SegLineXML(Node node) {
        Element element = (Element)node;
        name = element.getElementsByTagName("Name").item(0).getTextContent();
        // Trimming first keeps leading or trailing whitespace from producing an empty token. Empty
        // Array text still yields one empty word, which parseDouble rejects.
        String[] words = element.getElementsByTagName("Array").item(0).getTextContent().trim().split("\\s+");
        array = new double[words.length];
        for(int i = 0; i < words.length; i++) {
            array[i] = Double.parseDouble(words[i]);
        }
    }

    @Override public String toString() {
        return String.format("%s (%d points)\n", name, array.length);
    }
}
