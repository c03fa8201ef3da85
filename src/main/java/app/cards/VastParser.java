/*
 * Parses XML with the platform's DOM parser and turns each {@code <Ad>} element, found at any
 * depth, into a VastModel.
 */
package app.cards;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a VAST document, or a single {@code <Ad>} as VastModel.toString writes it.
 */
public final class VastParser {

    private VastParser() {
    }

    /**
     * One model per {@code <Ad>}, in document order.
     */
    public static List<VastModel> parse(String xml) throws ParserConfigurationException, SAXException, IOException {
        // The default factory is not namespace-aware, so elements are matched by their literal tag
        // name.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        NodeList ads = document.getElementsByTagName("Ad");
        List<VastModel> models = new ArrayList<>();
        // A document with no {@code <Ad>} yields an empty list, while malformed XML throws
        // SAXException instead.
        for (int i = 0; i < ads.getLength(); i++) {
            models.add(new VastModel((Element) ads.item(i)));
        }
        return models;
    }
}
