/*
 * build turns a VastParser into a DOM tree held in the document field, and toXmlString serializes
 * whatever tree the last build left, so build has to run first and each new build replaces the
 * earlier tree. The tree is grown top-down through small helpers that create a child under a
 * parent and return it, so calls nest by chaining. All trackers come from one map keyed by event
 * name: the Error, Impression and ClickTracking keys get elements of their own, and every other
 * key becomes a Tracking entry under the linear creative.
 */
package com.tellalin.vast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes what a VastParser gathered, over the whole wrapper chain, back out as one inline VAST
 * document: the ad id, title, error and impression urls, the linear creative (duration, skip
 * offset, ad parameters, tracking events, clicks, media files), the companions and the extensions.
 * A web player given this document fires the wrappers' trackers too, which it would miss when given
 * only the last tag url.
 */
public class VastBuilder {
    /**
     * Keys read from the parser's tracker map; these three are written as their own elements and
     * are skipped in the TrackingEvents loop.
     */
    private static final String IMPRESSION = "Impression";
    private static final String ERROR = "Error";
    private static final String CLICK_TRACKING = "ClickTracking";

    /**
     * Set by build and read by toXmlString and every append helper; null until build has run once.
     */
    private Document document;

    public void build(VastParser vast) throws ParserConfigurationException, SAXException, IOException {
        // A fresh builder per call; the same builder is used again at the end to parse each
        // extension string into its own document.
        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        document = documentBuilder.newDocument();

        Element vastElement = document.createElement("VAST");
        vastElement.setAttribute("version", vast.vastVersion);
        document.appendChild(vastElement);

        Element adElement = appendElement(vastElement, "Ad");
        // The id attribute is left off when the parser has none, rather than written as an empty
        // value.
        if (vast.getAdId() != null) {
            adElement.setAttribute("id", vast.getAdId());
        }
        Element inLineElement = appendElement(adElement, "InLine");
        Element adSystemElement = appendText(inLineElement, "AdSystem", vast.adSystem);
        adSystemElement.setAttribute("version", vast.adSystemVersion);
        if (vast.getAdTitle() != null) {
            appendText(inLineElement, "AdTitle", vast.getAdTitle());
        }

        Map<String, List<String>> trackers = vast.getTrackers();
        // A key the map lacks gives a null list, which appendUrls treats as nothing to add; Error
        // urls are written before Impression urls.
        appendUrls(inLineElement, ERROR, trackers.get(ERROR));
        appendUrls(inLineElement, IMPRESSION, trackers.get(IMPRESSION));

        Element creativesElement = appendElement(inLineElement, "Creatives");
        // The linear creative and its TrackingEvents, VideoClicks and MediaFiles containers are
        // always written, so they may be empty when the parser found nothing for them.
        Element linearElement = appendElement(appendElement(creativesElement, "Creative"), "Linear");
        if (vast.getSkipOffsetMs() > 0) {
            // Only a positive offset is written; the 5000 ms the parser test expects (25% of 20 s)
            // becomes skipoffset "00:00:05.000".
            linearElement.setAttribute("skipoffset", formatTime(vast.getSkipOffsetMs().longValue()));
        }
        if (vast.durationText != null) {
            // The duration goes out as the text the parser kept, only trimmed, not rebuilt from a
            // number of seconds.
            appendText(linearElement, "Duration", vast.durationText.trim());
        }
        if (vast.adParameters != null) {
            // AdParameters go in CDATA so any markup inside them stays text instead of becoming
            // child elements.
            appendCData(linearElement, "AdParameters", vast.adParameters);
        }

        Element trackingEventsElement = appendElement(linearElement, "TrackingEvents");
        // Each remaining key becomes the event attribute and each of its urls one Tracking
        // element, in the map's iteration order, so wrapper and inline urls under the same key all
        // appear.
        for (Map.Entry<String, List<String>> entry : trackers.entrySet()) {
            String event = entry.getKey();
            if (IMPRESSION.equals(event) || ERROR.equals(event) || CLICK_TRACKING.equals(event)) {
                continue;
            }
            for (String url : entry.getValue()) {
                appendCData(trackingEventsElement, "Tracking", url).setAttribute("event", event);
            }
        }

        Element videoClicksElement = appendElement(linearElement, "VideoClicks");
        if (vast.getClickThrough() != null) {
            appendCData(videoClicksElement, "ClickThrough", vast.getClickThrough());
        }
        appendUrls(videoClicksElement, CLICK_TRACKING, trackers.get(CLICK_TRACKING));

        Element mediaFilesElement = appendElement(linearElement, "MediaFiles");
        for (VastParser.MediaFile mediaFile : vast.getMediaFiles()) {
            // appendCData trims the url; each optional string attribute is written only when it
            // has non-blank text.
            Element mediaFileElement = appendCData(mediaFilesElement, "MediaFile", mediaFile.getUrl());
            setAttributeIfPresent(mediaFileElement, "delivery", mediaFile.getDelivery());
            setAttributeIfPresent(mediaFileElement, "type", mediaFile.getType());
            setAttributeIfPresent(mediaFileElement, "bitrate", mediaFile.getBitrate());
            setAttributeIfPresent(mediaFileElement, "width", mediaFile.getWidth());
            setAttributeIfPresent(mediaFileElement, "height", mediaFile.getHeight());
            setAttributeIfPresent(mediaFileElement, "apiFramework", mediaFile.getApiFramework());
            // These two are objects where null means the source gave no value; otherwise
            // String.valueOf gives the attribute text.
            if (mediaFile.getScalable() != null) {
                mediaFileElement.setAttribute("scalable", String.valueOf(mediaFile.getScalable()));
            }
            if (mediaFile.getMaintainAspectRatio() != null) {
                mediaFileElement.setAttribute("maintainAspectRatio", String.valueOf(mediaFile.getMaintainAspectRatio()));
            }
        }

        if (!vast.getCompanionAds().isEmpty()) {
            // Companions go in a second Creative beside the linear one, and only when there is at
            // least one, so no empty CompanionAds element is written.
            Element companionAdsElement = appendElement(appendElement(creativesElement, "Creative"), "CompanionAds");
            for (VastParser.CompanionAd companionAd : vast.getCompanionAds()) {
                appendCompanion(companionAdsElement, companionAd);
            }
        }

        if (!vast.getExtensions().isEmpty()) {
            Element extensionsElement = appendElement(inLineElement, "Extensions");
            for (String extension : vast.getExtensions()) {
                // Each extension is kept as a whole XML string, so it is parsed into a separate
                // document and deep-copied in with importNode, since a node owned by another
                // document cannot be appended directly; a string that is not well-formed XML makes
                // build throw SAXException with the tree partly built.
                Element extensionElement = documentBuilder.parse(
                        new ByteArrayInputStream(extension.getBytes(Encoding.CHARSET))).getDocumentElement();
                extensionsElement.appendChild(document.importNode(extensionElement, true));
            }
        }
    }

    /**
     * The document from the last build, without an XML declaration.
     */
    public String toXmlString() throws TransformerException {
        StringWriter writer = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Apart from dropping the declaration the default transformer copies the tree as it
        // stands.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Width and height are always written; a static resource wins over an HTML one, and a
     * companion with neither gets no resource element at all.
     */
    private void appendCompanion(Element companionAdsElement, VastParser.CompanionAd companionAd) {
        Element companionElement = appendElement(companionAdsElement, "Companion");
        companionElement.setAttribute("width", String.valueOf(companionAd.getWidth()));
        companionElement.setAttribute("height", String.valueOf(companionAd.getHeight()));
        if (companionAd.getStaticResource() != null) {
            Element staticResourceElement = appendCData(companionElement, "StaticResource", companionAd.getStaticResource());
            setAttributeIfPresent(staticResourceElement, "creativeType", companionAd.getCreativeType());
        } else if (companionAd.getHtmlResource() != null) {
            appendCData(companionElement, "HTMLResource", companionAd.getHtmlResource());
        }
        if (!companionAd.getTrackingEvents().isEmpty()) {
            Element trackingEventsElement = appendElement(companionElement, "TrackingEvents");
            // Same layout as the linear tracking, but here no event key is skipped.
            for (Map.Entry<String, List<String>> entry : companionAd.getTrackingEvents().entrySet()) {
                for (String url : entry.getValue()) {
                    appendCData(trackingEventsElement, "Tracking", url).setAttribute("event", entry.getKey());
                }
            }
        }
        if (companionAd.getClickThrough() != null) {
            appendCData(companionElement, "CompanionClickThrough", companionAd.getClickThrough());
        }
        // A null list of click trackings adds nothing.
        appendUrls(companionElement, "CompanionClickTracking", companionAd.getClickTrackings());
    }

    private Element appendElement(Element parent, String name) {
        Element element = document.createElement(name);
        parent.appendChild(element);
        return element;
    }

    private Element appendText(Element parent, String name, String text) {
        Element element = appendElement(parent, name);
        element.appendChild(document.createTextNode(text));
        return element;
    }

    /**
     * The text is trimmed first, dropping whitespace and line breaks the source XML had around a
     * url, as the test's hop1 tag URI on its own line would bring.
     */
    private Element appendCData(Element parent, String name, String text) {
        Element element = appendElement(parent, name);
        element.appendChild(document.createCDATASection(text.trim()));
        return element;
    }

    private void appendUrls(Element parent, String name, List<String> urls) {
        if (urls != null) {
            for (String url : urls) {
                appendCData(parent, name, url);
            }
        }
    }

    private void setAttributeIfPresent(Element element, String name, String value) {
        // hasValue rejects null, empty and whitespace-only values, so such attributes are omitted
        // rather than written empty.
        if (StringHelper.hasValue(value)) {
            element.setAttribute(name, value);
        }
    }

    /**
     * VAST time format, e.g. 5500 ms gives "00:00:05.500".
     */
    private static String formatTime(long millis) {
        // Hours are not wrapped at 24; e.g. 3723004 ms gives 3723004/3600000 = 1 hour, 62 % 60 = 2
        // minutes, 3723 % 60 = 3 seconds and 4 ms, so "01:02:03.004".
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", millis / 3600000L, (millis / 60000L) % 60L,
                (millis / 1000L) % 60L, millis % 1000L);
    }
}
