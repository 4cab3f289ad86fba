/*
 * Reads one image's metadata out of a DOM node and holds it as plain fields with getters. The
 * constructor is the only place state is set: it looks up fixed element names under the given
 * node, converts each text value to the field's type, and uses a default in place of any missing
 * or malformed value instead of failing. Each step logs its outcome to standard error, so building
 * one object prints a trace of the values found. Segmentation lines under the node are passed one
 * by one to SegLineXML and kept as an array. No method after the constructor changes a field, and
 * toString renders the values as indented text.
 */
package TELREBEX;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageXML {

    /**
     * Gates only the message printed before the acquisition time lookup; every other trace line in
     * the constructor prints whatever this flag holds.
     */
    private static final boolean debugging = true;

     /**
      * The constructor sets each field to its default (empty string, zero, false or null) before
      * reading its element, and the field keeps that default when the element is missing or cannot
      * be parsed. A stored 0 or "" can therefore mean either a real value or an absent one.
      */
     private String  id;
     private String  imageNumber;
     private String  laterality;
     /**
      * Acquisition and injection times are kept as separate hour, minute, fractional second and
      * UTC bias parts, exactly as parsed; no range check is made, so an hour of 25 is stored as
      * given.
      */
     private int     acquisitionHour;
     private int     acquisitionMinute;
     private double  acquisitionSecond;
     private int     acquisitionUTCBias;
     private int     injectionHour;
     private int     injectionMinute;
     private double  injectionSecond;
     private int     injectionUTCBias;
     private String  type;
     private String  lightSource;
     private String  pairType;
     private int     width;
     private int     height;
     private double  scaleX;
     private double  scaleY;
     private int     angle;
     private int     sensorGain;
     private boolean autoSensorGain;
     private String  resolution;
     private int     numAve;
     private int     imageQuality;
     private boolean positionWithinTolerance;
     private boolean edi;
     private double  focus;
     private double  depth;
     private double  startX;
     private double  startY;
     private double  endX;
     private double  endY;
     private double  centerX;
     private double  centerY;
     private String  direction;
     private int     fixationTarget;
     private String  extension;
     private String  examURL;
     /**
      * Stays null when the Segmentation block is missing or its count cannot be read. An empty
      * array instead means NumSegmentations parsed but no SegLine elements were found.
      */
     private SegLineXML[] segLine;

    public String getID() { return id; }
    public String getImageNumber() { return imageNumber; }
    public String getLaterality()  { return laterality; }
    public int getAcquisitionHour() { return acquisitionHour; }
    public int getAcquisitionMinute() { return acquisitionMinute; }
    public double getAcquisitionSecond() { return acquisitionSecond; }
    public int getAcquisitionUTCBias() { return acquisitionUTCBias; }
    public int getInjectionHour() { return injectionHour; }
    public int getInjectionMinute() { return injectionMinute; }
    public double getInjectionSecond() { return injectionSecond; }
    public int getInjectionUTCBias() { return injectionUTCBias; }
    public String getType() { return type; }
    public String getLightSource() { return lightSource; }
    public String getPairType() { return pairType; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getScaleX() { return scaleX; }
    public double getScaleY() { return scaleY; }
    public int getAngle() { return angle; }
    public int getSensorGain() { return sensorGain; }
    public boolean getAutoSensorGain() { return autoSensorGain; }
    public String getResolution() { return resolution; }
    public int getNumAve() { return numAve; }
    public int getImageQuality() { return imageQuality; }
    public boolean getPositionWithinTolerance() { return positionWithinTolerance; }
    public boolean getEDI() { return edi; }
    public double getFocus() { return focus; }
    public double getDepth() { return depth; }
    public double getStartX() { return startX; }
    public double getStartY() { return startY; }
    public double getEndX() { return endX; }
    public double getEndY() { return endY; }
    public double getCenterX() { return centerX; }
    public double getCenterY() { return centerY; }
    public String getDirection() { return direction; }
    public int getFixationTarget() { return fixationTarget; }
    public String getExtension() { return extension; }
    public String getExamURL() { return examURL; }
    /**
     * Returns the internal array itself, not a copy, so writing to its slots changes this object's
     * lines; the result may be null as described on the field.
     */
    public SegLineXML[] getSegLine() { return segLine; }

    /**
     * Nothing is read unless the node is an Element: a failed cast is caught like any other
     * exception, and every field keeps its default. Lookups use getElementsByTagName, which
     * searches all descendants in document order and not just direct children, and item(0) takes
     * the first match. So a tag such as ID or Type that also appears deeper inside the node is
     * read from whichever occurrence comes first. A missing tag gives a null item, whose
     * getTextContent call throws; the surrounding catch turns that into a default.
     */
    public ImageXML(Node node) {
        Element element;
        String numString;
        // Logs the node through its own toString before any parsing, so each image's trace starts
        // with this line.
        System.err.printf("ImageXML(%s)\n", node);
        // ID
        id = "";
        // Each simple string field has its own try block, so a missing ID does not stop the image
        // number or laterality from being read.
        try {
            element = (Element)node;
            // getTextContent joins all text beneath the element and does not trim it, so
            // surrounding whitespace stays in the stored string.
            numString = element.getElementsByTagName("ID").item(0).getTextContent();
            id = numString;
        } catch(Exception e) {
            System.err.printf("ImageXML: exception caught finding id\n");
        }
        System.err.printf("ImageXML: id = \"%s\"\n", id);
        // Image Number
        imageNumber = "";
        try {
            element = (Element)node;
            numString = element.getElementsByTagName("ImageNumber").item(0).getTextContent();
            imageNumber = numString;
        } catch(Exception e) {
            System.err.printf("ImageXML: exception caught finding imageNumber\n");
        }
        System.err.printf("ImageXML: imageNumber = \"%s\"\n", imageNumber);
        // Laterality
        laterality = "";
        try {
            element = (Element)node;
            laterality = element.getElementsByTagName("Laterality").item(0).getTextContent();
        } catch(Exception e) {
            System.err.printf("ImageXML: exception caught finding laterality\n");
        }
        System.err.printf("ImageXML: laterality = \"%s\"\n", laterality);
        // Acquisition Time Node
        acquisitionHour = 0;
        acquisitionMinute = 0;
        acquisitionSecond = 0.0;
        acquisitionUTCBias = 0;
        // The four time parts share one try block and are assigned as they are parsed. A failure
        // partway keeps the parts already read: with Hour 9 and a Minute of "x", the hour stays 9
        // while minute, second and bias stay 0.
        try {
            if(debugging) System.err.printf("ImageXML: getting acquisitionTimeNode...\n");
            element = (Element)node;
            // Time is searched inside AcquisitionTime. If AcquisitionTime is absent, casting the
            // null item gives a null element, the next lookup throws, and all four parts keep
            // their defaults.
            Node acquisitionTimeNode = element.getElementsByTagName("AcquisitionTime").item(0);
            element = (Element)acquisitionTimeNode;
            Node timeNode = element.getElementsByTagName("Time").item(0);
            element = (Element)timeNode;
            numString = element.getElementsByTagName("Hour").item(0).getTextContent();
            // Integer.parseInt does not trim, so text such as " 9" with a leading space throws,
            // and this part and every later part of the time keep their defaults.
            acquisitionHour = Integer.parseInt(numString);
            numString = element.getElementsByTagName("Minute").item(0).getTextContent();
            acquisitionMinute = Integer.parseInt(numString);
            numString = element.getElementsByTagName("Second").item(0).getTextContent();
            // Unlike Integer.parseInt, Double.parseDouble ignores leading and trailing whitespace,
            // so a padded seconds value still parses.
            acquisitionSecond = Double.parseDouble(numString);
            numString = element.getElementsByTagName("UTCBias").item(0).getTextContent();
            acquisitionUTCBias = Integer.parseInt(numString);
        } catch(Exception e) {
            System.err.printf("ImageXML: Exception caught handling acquisition time\n");
        }
        // %02d pads hours and minutes with zeros and %03.1f keeps one decimal of the second, so 9,
        // 5, 3.5 with bias 0 prints as 09:05:3.5 UTCBias = 0.
        System.err.printf("ImageXML: acquisiton time = %02d:%02d:%03.1f UTCBias = %d\n",
            acquisitionHour, acquisitionMinute, acquisitionSecond, acquisitionUTCBias);
        // Injection Time Node
        injectionHour = 0;
        injectionMinute = 0;
        injectionSecond = 0.0;
        injectionUTCBias = 0;
        // Follows the same partial-assignment rule as the acquisition time, but reads Time from
        // inside Injection. An image with no Injection element keeps an injection time of
        // 00:00:0.0 with bias 0.
        try {
            element = (Element)node;
            Node injectionNode = element.getElementsByTagName("Injection").item(0);
            element = (Element)injectionNode;
            Node injectionTimeNode = element.getElementsByTagName("Time").item(0);
            element = (Element)injectionTimeNode;
            numString = element.getElementsByTagName("Hour").item(0).getTextContent();
            injectionHour = Integer.parseInt(numString);
            numString = element.getElementsByTagName("Minute").item(0).getTextContent();
            injectionMinute = Integer.parseInt(numString);
            numString = element.getElementsByTagName("Second").item(0).getTextContent();
            injectionSecond = Double.parseDouble(numString);
            numString = element.getElementsByTagName("UTCBias").item(0).getTextContent();
            injectionUTCBias = Integer.parseInt(numString);
        } catch(Exception e) {
            System.err.printf("ImageXML: Exception caught handling injection time\n");
        }
        System.err.printf("ImageXML: injection time = %02d:%02d:%03.1f UTCBias = %d\n",
            injectionHour, injectionMinute, injectionSecond, injectionUTCBias);
        // Image Type Node
        Node imageTypeNode = null;
        type = "";
        lightSource = "";
        pairType = "";
        try {
            element = (Element)node;
            imageTypeNode = element.getElementsByTagName("ImageType").item(0);
        } catch(Exception e) {
            System.err.printf("ImageXML: Exception caught finding imageTypeNode\n");
        }
        if(null != imageTypeNode) {
            try {
                element = (Element)imageTypeNode;
                type = element.getElementsByTagName("Type").item(0).getTextContent();
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding type\n");
            }
            System.err.printf("ImageXML: type = \"%s\"\n", type);
            try {
                element = (Element)imageTypeNode;
                lightSource = element.getElementsByTagName("LightSource").item(0).getTextContent();
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding lightSource\n");
            }
            System.err.printf("ImageXML: lightSource = \"%s\"\n", lightSource);
            try {
                element = (Element)imageTypeNode;
                pairType = element.getElementsByTagName("PairType").item(0).getTextContent();
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding pairType\n");
            }
            System.err.printf("ImageXML: pairType = \"%s\"\n", pairType);
        }
        // Ophthalmic Acquisition Context Node
        Node ophthalmicAcquisitionContextNode = null;
        width = 0;
        height = 0;
        scaleX = 0.0;
        scaleY = 0.0;
        angle = 0;
        sensorGain = 0;
        autoSensorGain = false;
        resolution = "";
        numAve = 0;
        imageQuality = 0;
        positionWithinTolerance = false;
        edi = false;
        focus = 0.0;
        depth = 0.0;
        startX = 0.0;
        startY = 0.0;
        endX = 0.0;
        endY = 0.0;
        centerX = 0.0;
        centerY = 0.0;
        direction = "";
        fixationTarget = 0;
        try {
            element = (Element)node;
            ophthalmicAcquisitionContextNode =
                element.getElementsByTagName("OphthalmicAcquisitionContext").item(0);
        } catch(Exception e) {
            System.err.printf("ImageXML: Exception caught finding ophthalmicAcquisitionContextNode\n");
        }
        if(null != ophthalmicAcquisitionContextNode) {
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("Width").item(0).getTextContent();
                // Integer.parseInt rejects a decimal such as "512.0", so width stays 0 unless the
                // text is a plain whole number; height, angle, sensorGain, numAve, imageQuality
                // and fixationTarget follow the same rule.
                width = Integer.parseInt(numString);
            } catch (Exception e) {
                System.err.printf("ImageXML: Exception caught finding oacWidth\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("Height").item(0).getTextContent();
                height = Integer.parseInt(numString);
            } catch (Exception e) {
                System.err.printf("ImageXML: Exception caught finding oacHeight\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("ScaleX").item(0).getTextContent();
                scaleX = Double.parseDouble(numString);
            } catch (Exception e) {
                System.err.printf("ImageXML: Exception caught finding scaleX\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("ScaleY").item(0).getTextContent();
                scaleY = Double.parseDouble(numString);
            } catch (Exception e) {
                System.err.printf("ImageXML: Exception caught finding scaleY\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("Angle").item(0).getTextContent();
                angle = Integer.parseInt(numString);
            } catch (Exception e) {
                System.err.printf("ImageXML: Exception caught finding angle\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("SensorGain").item(0).getTextContent();
                sensorGain = Integer.parseInt(numString);
            } catch (Exception e) {
                System.err.printf("ImageXML: Exception caught finding sensorGain\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("AutoSensorGain").item(0).getTextContent();
                // The text is lowercased before comparing, so "TRUE" and "True" give true, while
                // anything else, including "1" or "yes", gives false without throwing.
                autoSensorGain = numString.toLowerCase().equals("true");
            } catch (Exception e) {
                System.err.printf("ImageXML: Exception caught finding autoSensorGain\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("Resolution").item(0).getTextContent();
                resolution = numString;
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding resolution\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("NumAve").item(0).getTextContent();
                numAve = Integer.parseInt(numString);
            } catch (Exception e) {
                System.err.printf("ImageXML: Exception caught finding numAve\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("ImageQuality").item(0).getTextContent();
                imageQuality = Integer.parseInt(numString);
            } catch (Exception e) {
                System.err.printf("ImageXML: Exception caught finding imageQuality\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("PositionWithinTolerance").item(0).getTextContent();
                // Boolean.parseBoolean is also case-insensitive and returns false for any text
                // other than "true", so unrecognised text gives false without reaching this catch;
                // a missing element still reaches it.
                positionWithinTolerance = Boolean.parseBoolean(numString);
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding positionWithinTolerance\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("EDI").item(0).getTextContent();
                edi = Boolean.parseBoolean(numString);
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding edi\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("Focus").item(0).getTextContent();
                focus = Double.parseDouble(numString);
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding focus\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("Depth").item(0).getTextContent();
                depth = Double.parseDouble(numString);
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding depth\n");
            }
            // X and Y come from the first Start element and are assigned in order. If X parses and
            // Y does not, startX keeps its value and startY stays 0.0. The End and Center blocks
            // below behave the same way.
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                Node startNode = element.getElementsByTagName("Start").item(0);
                element = (Element)startNode;
                numString = element.getElementsByTagName("X").item(0).getTextContent();
                startX = Double.parseDouble(numString);
                numString = element.getElementsByTagName("Y").item(0).getTextContent();
                startY = Double.parseDouble(numString);
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding startX, startY\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                Node endNode = element.getElementsByTagName("End").item(0);
                element = (Element)endNode;
                numString = element.getElementsByTagName("X").item(0).getTextContent();
                endX = Double.parseDouble(numString);
                numString = element.getElementsByTagName("Y").item(0).getTextContent();
                endY = Double.parseDouble(numString);
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding endX, endY\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                Node centerNode = element.getElementsByTagName("Center").item(0);
                element = (Element)centerNode;
                numString = element.getElementsByTagName("X").item(0).getTextContent();
                centerX = Double.parseDouble(numString);
                numString = element.getElementsByTagName("Y").item(0).getTextContent();
                centerY = Double.parseDouble(numString);
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding centerX, centerY\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("Direction").item(0).getTextContent();
                direction = numString;
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding direction\n");
            }
            try {
                element = (Element)ophthalmicAcquisitionContextNode;
                numString = element.getElementsByTagName("FixationTarget").item(0).getTextContent();
                fixationTarget = Integer.parseInt(numString);
            } catch(Exception e) {
                System.err.printf("ImageXML: Exception caught finding fixationTarget\n");
            }
        }
        // These lines run whether or not the acquisition context was found, so a missing context
        // logs its zero and empty defaults; positionWithinTolerance and edi are not printed here.
        System.err.printf("ImageXML: width = %d\n", width);
        System.err.printf("ImageXML: height = %d\n", height);
        System.err.printf("ImageXML: scaleX = %f\n", scaleX);
        System.err.printf("ImageXML: scaleY = %f\n", scaleY);
        System.err.printf("ImageXML: angle = %d\n", angle);
        System.err.printf("ImageXML: sensorGain = %d\n", sensorGain);
        System.err.printf("ImageXML: autoSensorGain = %b\n", autoSensorGain);
        System.err.printf("ImageXML: resolution = \"%s\"\n", resolution);
        System.err.printf("ImageXML: numAve = %d\n", numAve);
        System.err.printf("ImageXML: imageQuality = %d\n", imageQuality);
        System.err.printf("ImageXML: focus = %f\n", focus);
        System.err.printf("ImageXML: depth = %f\n", depth);
        System.err.printf("ImageXML: startX = %f\n", startX);
        System.err.printf("ImageXML: startY = %f\n", startY);
        System.err.printf("ImageXML: endX = %f\n", endX);
        System.err.printf("ImageXML: endY = %f\n", endY);
        System.err.printf("ImageXML: centerX = %f\n", centerX);
        System.err.printf("ImageXML: centerY = %f\n", centerY);
        System.err.printf("ImageXML: direction = \"%s\"\n", direction);
        System.err.printf("ImageXML: fixationTarget = %d\n", fixationTarget);
        // Image Data Node
        extension = "";
        examURL = "";
        // Extension and ExamURL share one try block. A missing Extension also leaves examURL
        // empty, while a missing ExamURL keeps the extension already read.
        try {
            element = (Element)node;
            Node imageDataNode = element.getElementsByTagName("ImageData").item(0);
            element = (Element)imageDataNode;
            extension = element.getElementsByTagName("Extension").item(0).getTextContent();
            examURL = element.getElementsByTagName("ExamURL").item(0).getTextContent();
        } catch(Exception e) {
            System.err.printf("ImageXML: Exception caught finding extension, examURL\n");
        }
        System.err.printf("ImageXML: extension = \"%s\"\n", extension);
        System.err.printf("ImageXML: examURL = \"%s\"\n", examURL);
        // Segmentation Data Node and Segmentation Lines
        segLine = null;
        // NumSegmentations must parse before anything else here. If it is missing or not a number,
        // the exception skips array creation, and segLine stays null even when SegLine elements
        // are present.
        try {
            element = (Element)node;
            Node segmentationDataNode = element.getElementsByTagName("Segmentation").item(0);
            element = (Element)segmentationDataNode;
            numString = element.getElementsByTagName("NumSegmentations").item(0).getTextContent();
            int nSegmentations = Integer.parseInt(numString);
            // SegLine elements are collected from anywhere under Segmentation. The stated count is
            // only compared with them, and the array is sized by the elements actually found:
            // NumSegmentations 3 with two SegLine elements logs the warning and yields a two-entry
            // array.
            NodeList segLineList = element.getElementsByTagName("SegLine");
            int nSegLines = segLineList.getLength();
            if(nSegmentations != nSegLines) {
                System.err.printf("ImageXML: ***WARNING*** : nSegmentations(%d) is NOT EQUAL to nSegLines(%d)\n",
                    nSegmentations, nSegLines);
            }
            segLine = new SegLineXML[nSegLines];
            for(int i = 0; i < nSegLines; i++) {
                Node segLineNode = segLineList.item(i);
                // Each SegLine node is passed to SegLineXML as found; nothing here checks its
                // contents first.
                segLine[i] = new SegLineXML(segLineNode);
            }
        } catch(Exception e) {
            System.err.printf("ImageXML: Exception caught finding segmentation data\n");
        }
        // An empty array takes the second branch and logs 0 segmentation lines, which keeps it
        // distinct from the null case in the trace.
        if(null == segLine) {
            System.err.printf("ImageXML: no segmentation lines\n");
        } else {
            System.err.printf("ImageXML: %d segmentation lines\n", segLine.length);
        }
    }

    /**
     * Equality is identity: two objects built from the same node, or with equal field values, are
     * not equal.
     */
    @Override public boolean equals(Object obj) {
        return this == obj;
    }

    /**
     * Hashes on id alone, which agrees with identity equality because one object has one id.
     * Distinct images sharing an id, including those left with the default empty id, hash alike.
     */
    @Override public int hashCode() {
        return id.hashCode();
    }

    /**
     * Builds a listing that starts with a newline and indents each entry by four spaces. It covers
     * every field except positionWithinTolerance and edi, which only their getters expose.
     */
    @Override public String toString() {
        String string;
        String tab = "    ";
        string = "\n" + String.format(tab + "ID = %s\n", id);
        string +=       String.format(tab + "Image Number = %s\n", imageNumber);
        string +=       String.format(tab + "Laterality = %s\n", laterality);
        // %2d pads with spaces rather than zeros and %4.2f keeps two decimals, so 9, 5, 3.5 with
        // bias 0 becomes " 9: 5:3.50 + 0".
        string +=       String.format(tab + "Acquisition Time = %2d:%2d:%4.2f + %d\n",
            acquisitionHour, acquisitionMinute, acquisitionSecond, acquisitionUTCBias);
        string +=       String.format(tab + "Injection Time = %2d:%2d:%4.2f + %d\n",
            injectionHour, injectionMinute, injectionSecond, injectionUTCBias);
        string +=       String.format(tab + "Type = %s\n", type);
        string +=       String.format(tab + "Light Source = %s\n", lightSource);
        string +=       String.format(tab + "Pair Type = %s\n", pairType);
        string +=       String.format(tab + "Width = %d\n", width);
        string +=       String.format(tab + "Height = %d\n", height);
        string +=       String.format(tab + "Scale X = %f\n", scaleX);
        string +=       String.format(tab + "Scale Y = %f\n", scaleY);
        string +=       String.format(tab + "Angle = %d\n", angle);
        string +=       String.format(tab + "Sensor Gain = %d\n", sensorGain);
        string +=       String.format(tab + "Auto Sensor Gain = %b\n", autoSensorGain);
        string +=       String.format(tab + "Resolution = %s\n", resolution);
        string +=       String.format(tab + "Number Averaged = %d\n", numAve);
        string +=       String.format(tab + "Image Quality = %d\n", imageQuality);
        string +=       String.format(tab + "Focus = %f\n", focus);
        string +=       String.format(tab + "Depth = %f\n", depth);
        string +=       String.format(tab + "Start X = %f\n", startX);
        string +=       String.format(tab + "Start Y = %f\n", startY);
        string +=       String.format(tab + "End X = %f\n", endX);
        string +=       String.format(tab + "End Y = %f\n", endY);
        string +=       String.format(tab + "Center X = %f\n", centerX);
        string +=       String.format(tab + "Center Y = %f\n", centerY);
        string +=       String.format(tab + "Direction = %s\n", direction);
        string +=       String.format(tab + "Fixation Target = %d\n", fixationTarget);
        string +=       String.format(tab + "Extension = %s\n", extension);
        string +=       String.format(tab + "Exam URL = %s\n", examURL);
        // Each line is formatted through its own toString with nothing appended after it, so any
        // line break between entries has to come from that text; a null slot prints as "null".
        if(null != segLine) {
            for(int i = 0; i < segLine.length; i++) {
                string += String.format(tab + "Segmentation Line[%d] = %s", i, segLine[i]);
            }
        }
        return string;
    }

    /**
     * Running this class directly only prints a note to standard error and parses nothing.
     */
    public static void main(String[] args) {
        System.err.printf("no main program for ImageXML - use TELREBEX.java\n");
    }
}
