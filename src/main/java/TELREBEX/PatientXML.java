/*
 * Builds one StudyXML for every Study element found anywhere beneath the given patient node, in
 * document order.
 */
package TELREBEX;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatientXML {

    private StudyXML[] study;

    public StudyXML[] getStudy() { return study; }

    public PatientXML(Node node) {
        // getElementsByTagName searches all descendants, not only direct children.
        NodeList studyList = ((Element)node).getElementsByTagName("Study");
        study = new StudyXML[studyList.getLength()];
        for(int i = 0; i < study.length; i++) {
            study[i] = new StudyXML(studyList.item(i));
        }
    }
}
