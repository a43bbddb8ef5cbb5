/*
 * Unpacks a zipped map bundle into an output directory and then builds a MapBundle from the
 * project.xml found there. decompress writes the files and parse reads them back, so the archive
 * must already be extracted before parse is called. parseBundle walks the document from the root
 * to the floors, then to each floor's image and control points, and then to each point's ids,
 * siblings and counterparts. parsePoint updates two instance flags, and parse combines them into
 * the bundle's routable flag. Siblings are linked only after every floor has been added to the
 * bundle.
 */
package com.lornelix.mapsdk.map;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.lornelix.mapsdk.map.MapPoint.PointType;

public class MapBundleParser {
    /**
     * Set by parsePoint when a point other than a sub-location entrance has no siblings and no
     * counterparts and is not an exit-only mall entrance. Once it is set, it stays true for the
     * rest of the parse.
     */
    private boolean hasUnlinkedPoint = false;
    /**
     * Set by parsePoint as soon as any point of a type other than SUBLOC_ENTRANCE is parsed.
     */
    private boolean hasNonSublocationPoint = false;
    private InputStream inputStream;
    private File outputDir;
    private static final int BUFFER_SIZE = 4096;

    /**
     * The stream is read and closed by decompress. The path is both the extraction target and the
     * place parse reads project.xml from.
     */
    public MapBundleParser(InputStream zipFile, File path) {
        this.inputStream = zipFile;
        this.outputDir = path;
    }

    public MapBundleParser(File zipFile, File path) throws IOException {
        this(new FileInputStream(zipFile), path);
    }

    /**
     * Converts XML configuration and parse errors to IOException, keeping only the message. The
     * bundle is routable only when no unlinked point was found and at least one non-sub-location
     * point exists. For example, a bundle that holds only sub-location entrances is not routable.
     */
    public MapBundle parse() throws IOException {
        try {
            // Cleared so that an earlier parse cannot mark this bundle as unlinked.
            hasUnlinkedPoint = false;
            MapBundle mapBundle = parseBundle();
            mapBundle.setRoutable((!hasUnlinkedPoint && hasNonSublocationPoint));
            return mapBundle;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (SAXException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Reads the entries in archive order into outputDir, reusing one buffer for every file. The
     * zip stream is closed at the end, and also before any exception from a rejected entry or a
     * failed copy is rethrown.
     */
    public void decompress() throws IOException, FileNotFoundException {
        byte[] buffer = new byte[BUFFER_SIZE];
        ZipInputStream stream = new ZipInputStream(inputStream);
        // The canonical base is compared against each entry's canonical destination, so ".."
        // segments in entry names are resolved before the check.
        String basePath = outputDir.getCanonicalPath();
        ZipEntry entry = stream.getNextEntry();
        while (entry != null) {
            File dest = new File(outputDir, entry.getName());
            // Refuse entries that would be written outside the output directory
            String destPath = dest.getCanonicalPath();
            // Example: with base "/data/out", the entry "../x" resolves to "/data/x" and is
            // rejected. Appending the separator means a sibling path such as "/data/out2" does not
            // pass the prefix test.
            if (!destPath.equals(basePath) && !destPath.startsWith(basePath + File.separator)) {
                stream.close();
                throw new IOException("invalid zip entry " + entry.getName());
            }
            if (entry.isDirectory()) {
                // Directory entries only create directories. File entries create their parent
                // first, because an archive may list files without listing their folders.
                mkdirs(dest);
            } else {
                mkdirs(dest.getParentFile());
                OutputStream outputStream = new FileOutputStream(dest);
                try {
                    copyStream(stream, outputStream, buffer);
                } catch (IOException e) {
                    stream.close();
                    throw e;
                } finally {
                    // Each output file is closed even when the copy fails.
                    outputStream.close();
                }
            }
            entry = stream.getNextEntry();
        }
        stream.close();
    }

    /**
     * Copies in chunks of at most the buffer's size until read returns 0 or -1. On a
     * ZipInputStream, -1 marks the end of the current entry, so one call copies exactly one entry.
     */
    private static void copyStream(InputStream is, OutputStream os, byte[] buffer) throws IOException {
        int total = 0;
        int length = is.read(buffer);
        while (length > 0) {
            total += length;
            os.write(buffer, 0, length);
            length = is.read(buffer);
        }
    }

    /**
     * An existing path is accepted as is. An IOException is thrown only when the path is missing
     * and mkdirs cannot create it.
     */
    public static void mkdirs(File dir) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("can not create " + dir.getAbsolutePath());
        }
    }

    /**
     * Builds the bundle in three stages: root attributes, then floors, then sibling links.
     */
    private MapBundle parseBundle() throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Keep external entities out of the parsed project where the parser supports it
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder db = dbf.newDocumentBuilder();

        // Looks first for project.xml at the root of the output directory, then under "default".
        // If neither file exists, db.parse fails with an IOException.
        File projectData = new File(outputDir, "project.xml");
        if (!projectData.exists()) {
            projectData = new File(outputDir, "default/project.xml");
        }
        Document document = db.parse(projectData);
        // Merges adjacent text nodes, so the text readers below see whole values.
        document.getDocumentElement().normalize();

        MapBundle bundle = new MapBundle();

        Element data = document.getDocumentElement();
        // The version attribute must be present and numeric. A missing attribute reads as an empty
        // string, and Float.parseFloat then throws.
        bundle.setVersion(Float.parseFloat(data.getAttribute("version")));
        bundle.setId(parseStoreId(data));
        // An id of -1 means no usable storeid value was found. In that case the bundle gets a
        // single level 1 floor built from default/default.png at a fixed 614 by 576 size.
        if (bundle.getId() == -1) {
            MapFloor floor = new MapFloor();
            floor.setSize(614, 576);
            floor.setContainer(SlicedImageLoader.createPlainContainer(new File(outputDir, "default/default.png").getPath(), 614, 576));
            floor.setName("default/default.png");
            floor.setLevel(1);
            bundle.addLevel(floor);
        } else {
            // Reads every floor element under the first floors element, in document order.
            NodeList floors = ((Element) data.getElementsByTagName(FLOORS_TAG).item(0)).getElementsByTagName(FLOOR_TAG);
            for (int i = 0; i < floors.getLength(); i++) {
                MapFloor floor = parseFloor((Element) floors.item(i));
                bundle.addLevel(floor);
            }
        }

        // Linking runs only after all floors are added, so every point of the bundle is present
        // before any sibling id is looked up.
        for (int i = 0; i < bundle.getLevelCount(); i++) {
            for (MapPoint point : bundle.getLevel(i).getPoints()) {
                point.linkSiblings(bundle);
            }
        }
        return bundle;
    }

    /**
     * Returns the first non-empty comma-separated value in the text of the first storeid element,
     * or -1 if there is none. Example: "12,40" gives 12, and "" splits to [""], which is skipped,
     * giving -1.
     */
    private int parseStoreId(Element floorEl) {
        NodeList nStoreId = floorEl.getElementsByTagName(STORE_ID_TAG);
        String storeIds = "";
        try {
            // An empty storeid element has no child node, so item(0) is null. The exception is
            // caught and the value falls back to "".
            storeIds = nStoreId.getLength() > 0 ? ((Element) nStoreId.item(0)).getChildNodes().item(0).getNodeValue() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] values = storeIds.split(",");
        List<Integer> intValues = new LinkedList<Integer>();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].equalsIgnoreCase("")) {
                // Values that are not integers, including ones with spaces such as "12, 40", throw
                // NumberFormatException here. That exception is not caught.
                intValues.add(Integer.valueOf(values[i]));
            }
        }
        return intValues.size() > 0 ? intValues.get(0) : -1;
    }

    private MapFloor parseFloor(Element floorElem) {
        MapFloor floor = new MapFloor();
        // The level attribute must be an integer. It is set before the image is read, because the
        // tile folder name depends on it.
        floor.setLevel(Integer.valueOf(floorElem.getAttribute(LEVEL_ATTR)));
        parseFloorImage(floorElem, floor);
        parseControlPoints(floorElem, floor);
        return floor;
    }

    /**
     * Takes the floor name from the background image's text. The size and map container are set
     * only when both width and height are non-empty. The scale is read from the north-orientation
     * text, if that element is present.
     */
    private void parseFloorImage(Element floorElem, MapFloor floor) {
        Element backNode = (Element) floorElem.getElementsByTagName(BACKGROUND_IMAGE_TAG).item(0);
        if (backNode != null) {
            String width = backNode.getAttribute(WIDTH_ATTR);
            String height = backNode.getAttribute(HEIGHT_ATTR);
            // getTextContent returns a Node when the element has a child element, so this cast
            // only works for text-only content.
            String imageName = (String) getTextContent(backNode);
            floor.setName(imageName);
            if (width != null && height != null && !width.equals("") && !height.equals("")) {
                float widthF = Float.valueOf(width);
                float heightF = Float.valueOf(height);
                floor.setSize(widthF, heightF);

                // Sizes are truncated to ints, for example 1024.7 becomes 1024. Tiles are looked
                // for under "level_<n>", for example "level_2" for level 2. A null result falls
                // back to one plain image named by the element text.
                MapContainer container = SlicedImageLoader.loadSlicedMap(new File(outputDir, "level_" + floor.getLevel()).getPath(), (int) widthF, (int) heightF);

                if (container == null) {
                    container = SlicedImageLoader.createPlainContainer(new File(outputDir, imageName).getPath(), (int) widthF, (int) heightF);
                }

                floor.setContainer(container);
            }
        }

        Element scaleNode = (Element) floorElem.getElementsByTagName(NORTH_ORIENTATION_TAG).item(0);
        if (scaleNode != null) {
            String scale = (String) getTextContent(scaleNode);
            floor.setScale(Float.valueOf(scale));
        }
    }

    /**
     * Joins the text and CDATA children and trims the result, or returns "" when there is none. It
     * returns the first child element as a Node if it reaches one. Example: " a", CDATA "b", " "
     * gives "ab".
     */
    private Object getTextContent(Node node) {
        NodeList list = node.getChildNodes();
        StringBuffer buf = null;
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            switch (n.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    if (buf == null) {
                        buf = new StringBuffer();
                    }
                    buf.append(n.getNodeValue());
                    break;
                case Node.ELEMENT_NODE:
                    return n;
            }
        }
        String str = buf != null ? buf.toString().trim() : "";
        return str;
    }

    /**
     * Only the first control-points element is used. Its point descendants are parsed in order,
     * and null results for unknown types are dropped.
     */
    private void parseControlPoints(Element floorElem, MapFloor floor) {
        NodeList cplistNode = floorElem.getElementsByTagName(CONTROL_POINTS_TAG);
        if (cplistNode.getLength() > 0) {
            Element cplist = (Element) cplistNode.item(0);
            NodeList controlPoints = cplist.getElementsByTagName(POINT_TAG);
            for (int i = 0; i < controlPoints.getLength(); i++) {
                MapPoint cp = parsePoint((Element) controlPoints.item(i), floor.getLevel());
                if (cp != null) {
                    floor.addPoint(cp);
                }
            }
        }
    }

    /**
     * Returns null for an unknown type. The id is parsed before the type is checked, so every
     * point element needs a numeric id. For known types, x and y must be numeric.
     */
    private MapPoint parsePoint(Element node, int level) {
        MapPoint cp = null;

        PointType type = parsePointType(node.getAttribute(TYPE_ATTR));
        int id = Integer.valueOf(node.getAttribute(ID_ATTR));
        if (type != PointType.UNKNOWN) {
            String x = node.getAttribute(X_ATTR);
            String y = node.getAttribute(Y_ATTR);
            float xp = new Float(x);
            float yp = new Float(y);
            List<Integer> sublocIds = new LinkedList<Integer>();
            List<Integer> locationIds = new LinkedList<Integer>();
            Integer mapId = null;

            // Only sub-location entrances carry sublocid, locid and mapid. Every other type gets
            // empty id lists and a null mapId.
            if (type == PointType.SUBLOC_ENTRANCE) {
                String sublocId = node.getAttribute(SUBLOC_ID_ATTR);
                if (!sublocId.equals("")) {
                    // Empty pieces are skipped, so "3,,7" gives [3, 7].
                    String[] values = sublocId.split(",");
                    for (int i = 0; i < values.length; i++) {
                        if (values[i] != null && !values[i].equalsIgnoreCase("")) {
                            sublocIds.add(Integer.valueOf(values[i]));
                        }
                    }
                }
                String locId = node.getAttribute(LOC_ID_ATTR);
                if (!locId.equals("")) {
                    String[] values = locId.split(",");
                    for (int i = 0; i < values.length; i++) {
                        if (values[i] != null && !values[i].equalsIgnoreCase("")) {
                            locationIds.add(Integer.valueOf(values[i]));
                        }
                    }
                }
                String mid = node.getAttribute(MAP_ID_ATTR);
                if (mid != null && !mid.equals("")) {
                    mapId = Integer.valueOf(mid);
                }
            }

            boolean entrance = false;
            boolean exit = false;
            // Entrance and exit flags are read only for mall entrances. Each is true only for the
            // exact lowercase text "true".
            if (type == PointType.MALL_ENTRANCE) {
                String isEntrance = node.getAttribute(ENTRANCE_ATTR);
                String isExit = node.getAttribute(EXIT_ATTR);
                if (isEntrance != null && isEntrance.equals(TRUE_VALUE)) {
                    entrance = true;
                }
                if (isExit != null && isExit.equals(TRUE_VALUE)) {
                    exit = true;
                }
            }

            List<Integer> siblingIds = new LinkedList<Integer>();
            // Only the first siblings element is used. Every sibling under it must have a numeric
            // id attribute.
            NodeList siblingsL = node.getElementsByTagName(SIBLINGS_TAG);
            if (siblingsL.getLength() > 0) {
                Element sibAttrs = (Element) siblingsL.item(0);
                NodeList siblings = sibAttrs.getElementsByTagName(SIBLING_TAG);
                if (siblings != null) {
                    for (int i = 0; i < siblings.getLength(); i++) {
                        Element sibling = (Element) siblings.item(i);
                        siblingIds.add(Integer.valueOf(sibling.getAttribute(SIBLING_ID_ATTR)));
                    }
                }
            }

            List<Integer> counterparts = new LinkedList<Integer>();
            // Counterparts are gathered the same way as siblings, from the first counterparts
            // element only.
            NodeList counterpartsL = node.getElementsByTagName(COUNTERPARTS_TAG);
            if (counterpartsL.getLength() > 0) {
                Element counterpartsE = (Element) counterpartsL.item(0);
                NodeList counterpartsList = counterpartsE.getElementsByTagName(COUNTERPART_TAG);
                if (counterpartsList != null) {
                    for (int i = 0; i < counterpartsList.getLength(); i++) {
                        Element cEl = (Element) counterpartsList.item(i);
                        counterparts.add(Integer.valueOf(cEl.getAttribute(COUNTERPART_ID_ATTR)));
                    }
                }
            }

            // Example: a mid-point with no siblings and no counterparts sets the flag. A mall
            // entrance with exit="true" and entrance unset does not, but one marked as both
            // entrance and exit does.
            if (!hasUnlinkedPoint && siblingIds.size() == 0 && counterparts.size() == 0 && (!exit || (exit && entrance)) && type != PointType.SUBLOC_ENTRANCE) {
                hasUnlinkedPoint = true;
            }
            if(type != PointType.SUBLOC_ENTRANCE){
                hasNonSublocationPoint = true;
            }
            cp = new MapPoint(xp, yp, id, type, sublocIds,locationIds, mapId, siblingIds, counterparts, entrance, exit, level);
        }
        return cp;
    }

    /**
     * Matching is exact and case-sensitive. A null or unrecognized value gives UNKNOWN, which
     * makes parsePoint skip the element.
     */
    private static PointType parsePointType(String type) {
        PointType t = PointType.UNKNOWN;
        if (type != null) {
            if (type.equals(PointTypeNames.SUBLOC_ENTRANCE_TYPE)) {
                t = PointType.SUBLOC_ENTRANCE;
            } else if (type.equals(PointTypeNames.MID_POINT_TYPE)) {
                t = PointType.MID_POINT;
            } else if (type.equals(PointTypeNames.MALL_ENTRANCE_TYPE)) {
                t = PointType.MALL_ENTRANCE;
            } else if (type.equals(PointTypeNames.STAIR_TYPE)) {
                t = PointType.STAIR;
            } else if (type.equals(PointTypeNames.ONE_WAY_TYPE)) {
                t = PointType.ONE_WAY;
            }
        }
        return t;
    }

    /**
     * Element and attribute names read from project.xml. The sibling, counterpart and point ids
     * all use the same "id" attribute.
     */
    private static final String TRUE_VALUE = "true";
    private static final String STORE_ID_TAG = "storeid";
    private static final String FLOORS_TAG = "floors";
    private static final String FLOOR_TAG = "floor";
    private static final String LEVEL_ATTR = "level";
    private static final String NORTH_ORIENTATION_TAG = "north-orientation";
    private static final String BACKGROUND_IMAGE_TAG = "background-image";
    private static final String WIDTH_ATTR = "width";
    private static final String HEIGHT_ATTR = "height";
    private static final String CONTROL_POINTS_TAG = "control-points";
    private static final String POINT_TAG = "point";
    private static final String TYPE_ATTR = "type";
    private static final String ID_ATTR = "id";
    private static final String X_ATTR = "x";
    private static final String Y_ATTR = "y";
    private static final String SUBLOC_ID_ATTR = "sublocid";
    private static final String LOC_ID_ATTR = "locid";
    private static final String MAP_ID_ATTR = "mapid";
    private static final String ENTRANCE_ATTR = "entrance";
    private static final String EXIT_ATTR = "exit";
    private static final String SIBLINGS_TAG = "siblings";
    private static final String SIBLING_TAG = "sibling";
    private static final String SIBLING_ID_ATTR = "id";
    private static final String COUNTERPARTS_TAG = "counterparts";
    private static final String COUNTERPART_TAG = "counterpart";
    private static final String COUNTERPART_ID_ATTR = "id";

    /**
     * Accepted values of a point's type attribute.
     */
    private final class PointTypeNames {
        public static final String SUBLOC_ENTRANCE_TYPE = "sub-loc-entrance";
        public static final String MID_POINT_TYPE = "mid-point";
        public static final String MALL_ENTRANCE_TYPE = "mall-entrance";
        public static final String STAIR_TYPE = "stairs";
        public static final String ONE_WAY_TYPE = "one-way";
    }
}
