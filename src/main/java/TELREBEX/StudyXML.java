/*
 * Builds one SeriesXML for every Series element found anywhere beneath the given study node, in
 * document order.
 */
package TELREBEX;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StudyXML {

    private SeriesXML[] series;

    public SeriesXML[] getSeries() { return series; }

    public StudyXML(Node node) {
        // Descendant search, so Series elements at any depth are included.
        NodeList seriesList = ((Element)node).getElementsByTagName("Series");
        series = new SeriesXML[seriesList.getLength()];
        for(int i = 0; i < series.length; i++) {
            series[i] = new SeriesXML(seriesList.item(i));
        }
    }
}
