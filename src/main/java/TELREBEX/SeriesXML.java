/*
 * Builds a series from an XML node. It takes the series' Type from its direct children and creates
 * an ImageXML for every Image element beneath it.
 */
package TELREBEX;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SeriesXML {

    private String type;
    private ImageXML[] images;

    /** the scan pattern: Volume, Star, Section... */
    public String getType() { return type; }
    public ImageXML[] getImages() { return images; }

    public SeriesXML(Node node) {
        // the Series' own Type, not the Type inside each Image's ImageType
        type = "";
        NodeList children = node.getChildNodes();
        for(int i = 0; i < children.getLength(); i++) {
            if("Type".equals(children.item(i).getNodeName())) {
                type = children.item(i).getTextContent();
            }
        }
        // Unlike the Type search, this finds Image elements at any depth, in document order.
        NodeList imageList = ((Element)node).getElementsByTagName("Image");
        images = new ImageXML[imageList.getLength()];
        for(int i = 0; i < images.length; i++) {
            images[i] = new ImageXML(imageList.item(i));
        }
    }
}
