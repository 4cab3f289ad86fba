/*
 * Parses the XML file at the given path into a DOM document, finds the first BODY element below
 * the root and hands its first Patient element to PatientXML, which the getter then returns. Any
 * failure, whether in parsing or a missing element, is rethrown as a RuntimeException naming the
 * path.
 */
package TELREBEX;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TELREBEX {

    private PatientXML patient;

    public PatientXML getPatient() { return patient; }

    /** parses a Heidelberg Spectralis XML export: HEDX/BODY/Patient */
    public TELREBEX(String path) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With external DTDs and entities switched off, a DOCTYPE that names a DTD file absent
            // from the folder still parses.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = factory.newDocumentBuilder().parse(new File(path));
            // A missing BODY leaves item(0) null, and the cast and the call after it fail inside
            // the try, so the error carries the path.
            Element body = (Element)document.getDocumentElement().getElementsByTagName("BODY").item(0);
            patient = new PatientXML(body.getElementsByTagName("Patient").item(0));
        } catch(Exception e) {
            throw new RuntimeException(String.format("TELREBEX: ERROR! cannot parse %s\n%s", path, e));
        }
    }
}
