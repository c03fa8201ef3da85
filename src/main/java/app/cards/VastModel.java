/*
 * Wraps one DOM {@code <Ad>} element and reads it once, in the constructor. It records whether a
 * Wrapper sits anywhere below the element, the text of the first VASTAdTagURI, and the URL, type,
 * delivery and width of every MediaFile. The getters only return those results. toString
 * serializes the kept element back to XML, so VastParser.parse can build an equal model from it.
 */
package app.cards;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One VAST {@code <Ad>}: a wrapper pointing at another VAST tag, or an inline ad with media files.
 */
public class VastModel {

    private final Element ad;
    private final boolean wrapper;
    private final String adTagUrl;
    private final List<MediaFile> mediaFiles = new ArrayList<>();

    VastModel(Element ad) {
        this.ad = ad;
        // getElementsByTagName searches all descendants, so a Wrapper nested at any depth counts.
        wrapper = ad.getElementsByTagName("Wrapper").getLength() > 0;
        NodeList tags = ad.getElementsByTagName("VASTAdTagURI");
        // Only the first tag URI is used, and trimming drops whitespace around the URL text.
        adTagUrl = tags.getLength() > 0 ? tags.item(0).getTextContent().trim() : "";
        NodeList files = ad.getElementsByTagName("MediaFile");
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            // getAttribute returns an empty string for a missing attribute, so a file with no
            // width gets 0.
            mediaFiles.add(new MediaFile(file.getTextContent().trim(), file.getAttribute("type"),
                    file.getAttribute("delivery"), parseInt(file.getAttribute("width"))));
        }
    }

    /**
     * Falls back to 0 for anything Integer.parseInt rejects: " 640 " gives 640, while "640px" or
     * "" gives 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isWrapper() {
        return wrapper;
    }

    /**
     * Empty, never null, when the ad has no tag URL.
     */
    public String getAdTagUrl() {
        return adTagUrl;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * This {@code <Ad>} as XML, which VastParser.parse reads back.
     */
    @Override
    public String toString() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without the declaration, the output starts at the {@code <Ad>} element itself.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(ad), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
