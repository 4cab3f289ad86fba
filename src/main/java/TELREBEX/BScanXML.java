/*
 * Holds the scan-line endpoints, pixel size, scale, quality and image file reference of one
 * B-scan, read from an XML DOM element. parseBScanXML walks fixed child tags
 * (AcquisitionTime/Time, OphthalmicAcquisitionContext with its Start and End coordinates,
 * ImageData), converts their text to numbers and fills the fields that the getters return. Until
 * it runs, the getters return 0 or null. Equality, hashing and the string form all rest on
 * bScanFilename, so parse an instance before comparing it or storing it in a hash collection.
 */
package TELREBEX;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BScanXML {
    private static final boolean debugging = false;

    /**
     * Scan-line endpoints, read from the X and Y of the Coord under Start and under End.
     */
    private double startX, startY, endX, endY;
    private int numSeg, offSeg;
    /**
     * Parsed as a double, then narrowed to float.
     */
    private float quality;
    /**
     * Takes the ExamURL text. It stays null until parsing, and equals, hashCode and toString all
     * depend on it.
     */
    private String bScanFilename = null;
    private String bScanFilenameExtension;
    /**
     * sizeX comes from Width and sizeZ from Height.
     */
    private int sizeX, sizeZ;
    private double scaleX, scaleY;
    private String resolution;
    private int numAve;

    public double getStartX() {
        return startX;
    }
    public double getStartY() {
        return startY;
    }
    public double getEndX() {
        return endX;
    }
    public double getEndY() {
        return endY;
    }
    public int getNumSeg() {
        return numSeg;
    }
    public int getOffSeg() {
        return offSeg;
    }
    public float getQuality() {
        return quality;
    }

    public String getBScanFilename() {
        return bScanFilename;
    }

    public String getBScanFilenameExtension() {
        return bScanFilenameExtension;
    }

    public int getSizeX() {
        return sizeX;
    }
    public int getSizeZ() {
        return sizeZ;
    }

    public double getScaleX() { return scaleX; }
    public  double getScaleY() { return scaleY; }
    public String getResolution() { return resolution; }
    public int getNumAve() { return numAve; }

    /**
     * The node must be an Element or the cast throws ClassCastException. getElementsByTagName
     * searches all descendants, so item(0) picks the first match in document order, however deep.
     * If a tag is missing, item(0) returns null and the chained getTextContent throws
     * NullPointerException.
     */
    public void parseBScanXML(Node node) {

        Element eElement = (Element) node;

        String id = eElement.getElementsByTagName("ID").item(0).getTextContent();
        String imageNumber = eElement.getElementsByTagName("ImageNumber").item(0).getTextContent();
        String laterality = eElement.getElementsByTagName("Laterality").item(0).getTextContent();

        Node acquisitionTime = eElement.getElementsByTagName("AcquisitionTime").item(0);
        Element acquisitionTimeElement = (Element) acquisitionTime;
        Node timeNode = acquisitionTimeElement.getElementsByTagName("Time").item(0);
        Element timeElement = (Element) timeNode;
        String hour = timeElement.getElementsByTagName("Hour").item(0).getTextContent();
        String minute = timeElement.getElementsByTagName("Minute").item(0).getTextContent();
        String second = timeElement.getElementsByTagName("Second").item(0).getTextContent();
        String UTCBias = timeElement.getElementsByTagName("UTCBias").item(0).getTextContent();
        Node imageType = eElement.getElementsByTagName("ImageType").item(0);

        Node acquisitionContext = eElement.getElementsByTagName("OphthalmicAcquisitionContext").item(0);
        Element acquisitionContextElement = (Element) acquisitionContext;
        String width = acquisitionContextElement.getElementsByTagName("Width").item(0).getTextContent();
        String height = acquisitionContextElement.getElementsByTagName("Height").item(0).getTextContent();
        String ScaleX = acquisitionContextElement.getElementsByTagName("ScaleX").item(0).getTextContent();
        String ScaleY = acquisitionContextElement.getElementsByTagName("ScaleY").item(0).getTextContent();
        String Resolution = acquisitionContextElement.getElementsByTagName("Resolution").item(0).getTextContent();
        String NumAve = acquisitionContextElement.getElementsByTagName("NumAve").item(0).getTextContent();
        String ImageQuality = acquisitionContextElement.getElementsByTagName("ImageQuality").item(0).getTextContent();
        String PositionWithinTolerance = acquisitionContextElement.getElementsByTagName("PositionWithinTolerance").item(0).getTextContent();
        String EDI = acquisitionContextElement.getElementsByTagName("EDI").item(0).getTextContent();


        Node start = acquisitionContextElement.getElementsByTagName("Start").item(0);
        Element startElement = (Element) start;
        Node startCoord = startElement.getElementsByTagName("Coord").item(0);
        Element startCoordElement = (Element) startCoord;
        String startX = startCoordElement.getElementsByTagName("X").item(0).getTextContent();
        String startY = startCoordElement.getElementsByTagName("Y").item(0).getTextContent();

        Node end = acquisitionContextElement.getElementsByTagName("End").item(0);
        Element endElement = (Element) end;
        Node endCoord = endElement.getElementsByTagName("Coord").item(0);
        Element endCoordElement = (Element) endCoord;
        String endX = endCoordElement.getElementsByTagName("X").item(0).getTextContent();
        String endY = endCoordElement.getElementsByTagName("Y").item(0).getTextContent();

        Node imageData = eElement.getElementsByTagName("ImageData").item(0);
        Element imageDataElement = (Element) imageData;
        String extension = imageDataElement.getElementsByTagName("Extension").item(0).getTextContent();
        String examURL = imageDataElement.getElementsByTagName("ExamURL").item(0).getTextContent();

        // Conversion starts only after every tag has been read, so a missing tag throws before any
        // field changes. A malformed number throws NumberFormatException here and can leave
        // earlier fields already overwritten. Example: Width "512" gives sizeX 512.
        this.sizeX = Integer.parseInt(width);
        this.sizeZ = Integer.parseInt(height);

        this.startX = Double.parseDouble(startX);
        this.startY = Double.parseDouble(startY);
        this.endX = Double.parseDouble(endX);
        this.endY = Double.parseDouble(endY);

        // Example: ImageQuality "27.5" becomes 27.5f.
        this.quality = (float) Double.parseDouble(ImageQuality);
        this.scaleX = Double.parseDouble(ScaleX);
        this.scaleY = Double.parseDouble(ScaleY);
        // Kept as the raw text, unlike the numeric fields.
        this.resolution = Resolution;
        this.numAve = Integer.parseInt(NumAve);
        this.bScanFilename = examURL;
        this.bScanFilenameExtension = extension;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o) return false;
        // Comparing exact classes means a subclass instance never equals a BScanXML.
        if (getClass() != o.getClass()) return false;
        BScanXML bScanXML = (BScanXML) o;
        // Two scans are equal when their ExamURL strings match. This throws NullPointerException
        // if this instance was never parsed.
        return bScanFilename.equals (bScanXML.bScanFilename);
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, so equal scans hash alike. It also throws if bScanFilename
        // is null.
        return bScanFilename.hashCode();
    }

    @Override
    public String toString() {
        // Returns null before parseBScanXML has run.
        return bScanFilename;
    }

    public static void main(String[] args) {
        System.err.printf("no main program for BScan - use TELREBEX.java\n");
    }
}
