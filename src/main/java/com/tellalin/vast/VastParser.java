/*
 * Parses a VAST ad response into one serializable object that the video player reads afterwards:
 * tracking URLs, media files, companion ads, cards, duration, skip offset, click targets and the
 * values of a custom extension element. load fetches the tag, or takes it as raw XML, parses it
 * into a DOM, checks the VAST root and version, and hands the document to processVast2 or
 * processVast3. A wrapper document replaces vastTagUri with its VASTAdTagURI, and the loop fetches
 * again, for at most six documents. Every pass writes into the same fields, so trackers,
 * companions, cards and extensions accumulate along the wrapper chain, while media entries and
 * single values are overwritten when a later document supplies them. CompanionAd and Card build
 * themselves from one DOM node through this parser's XPath helpers, so they can only be created
 * while load has set xPath. getHtml then renders a player page from HtmlTemplate, passing the ad
 * either as regenerated inline XML or as the tag URL.
 */
package com.tellalin.vast;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.models.Hotspot;
import com.tellalin.sdk.net.RequestMethodType;
import com.tellalin.sdk.session.SessionManager;
import com.tellalin.sdk.utils.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds both the parsing logic and its results. Only the results are serialized: the DOM builder
 * and XPath are transient, so the parse helpers work only after load has created them on this
 * instance.
 */
public class VastParser implements Serializable {
    /**
     * Shared factories. Each load call asks them for its own DocumentBuilder and XPath and keeps
     * those in the transient fields below.
     */
    private static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

    private static final XPathFactory xPathFactory = XPathFactory.newInstance();

    /**
     * Paired by position with EMPTY_STRINGS, so replaceEach removes line breaks and spaces.
     * parseMediaFiles uses this to strip whitespace from x-mp4 and JS VPAID media URLs before they
     * are stored.
     */
    protected static final String[] LINE_BREAKS = {"\n", "\r\n", "\r", " "};

    protected static final String[] EMPTY_STRINGS = {"", "", "", ""};

    // remote text put in the player page: in a single-quoted script string, in a JSON string of a
    // single-quoted attribute, and in an attribute
    private static final String[] JS_STRING_CHARS = {"\\", "'", "\n", "\r", "<"};
    /**
     * A backslash is doubled and a single quote becomes \' so the text stays inside '...'.
     * Newlines and carriage returns are removed. A '<' becomes \x3c, so a literal "</script>"
     * inside the XML cannot end the surrounding script element.
     */
    private static final String[] JS_STRING_ESCAPES = {"\\\\", "\\'", "", "", "\\x3c"};
    private static final String[] ATTRIBUTE_JSON_STRING_CHARS = {"\\", "\"", "\n", "\r", "&", "<", ">", "'"};
    /**
     * A double quote becomes \&quot;, so once the single-quoted attribute is decoded the JSON sees
     * \". For example, a"b is written as a\&quot;b, decoded to a\"b, and read by JSON as a"b.
     * Newlines become \n and \r for JSON, and &, <, > and ' become entities for the attribute.
     */
    private static final String[] ATTRIBUTE_JSON_STRING_ESCAPES = {"\\\\", "\\&quot;", "\\n", "\\r", "&amp;", "&lt;", "&gt;", "&#39;"};
    private static final String[] ATTRIBUTE_CHARS = {"&", "<", ">", "\"", "'"};
    /**
     * Plain entity escaping for text placed in an attribute that is not inside a JSON string, such
     * as the poster URL and the raw JSON given to moatData.
     */
    private static final String[] ATTRIBUTE_ESCAPES = {"&amp;", "&lt;", "&gt;", "&quot;", "&#39;"};
    /**
     * These are the attribute names CompanionAd looks up. "sequence" is in the list but has no
     * matching branch in the constructor, so its value is read and then dropped.
     */
    private static final List<String> COMPANION_ATTRIBUTES = Arrays.asList("id", "width", "height", "expandedWidth",
            "expandedHeight", "sequence");
    private static final List<String> AD_ATTRIBUTES = Arrays.asList("AdID", "sequence");
    /**
     * A shared instance whose errorCode is 303, the same code load sets when the document has no
     * Ad element. Its xPath was never created, so only its getters are usable.
     */
    public static final VastParser ERROR_INSTANCE = new VastParser(303);
    private transient DocumentBuilder documentBuilder;

    protected transient XPath xPath;

    /**
     * Holds either a URL or raw XML text. load starts with the caller's value, and each wrapper
     * replaces it with its trimmed VASTAdTagURI, which may be null. renderHtml checks the "http"
     * prefix again to decide between regenerating XML and embedding this text unchanged.
     */
    protected String vastTagUri;

    /**
     * Maps an event name to its URLs. The keys include "Impression", "Error", "ClickTracking" and
     * each Tracking event attribute. Lists are appended on every document of the wrapper chain and
     * never cleared.
     */
    protected Map<String, List<String>> trackers = new HashMap<>();

    /**
     * Indexed by position within one document's media list. addMediaFile replaces entries at
     * existing indexes, so a later document overwrites from index 0 upward, and entries beyond its
     * own count survive.
     */
    protected final List<MediaFile> mediaFiles = new ArrayList<>();

    private List<CompanionAd> companionAds = new ArrayList<>();
    private final Map<String, String> icons = new HashMap<>();
    private List<Card> cards = new ArrayList<>();

    /**
     * The extension values below default to "". parseExtensions overwrites each one only when its
     * element is present, so a later document without that element leaves the earlier value in
     * place.
     */
    private String analytics = "";

    private String analyticsKey = "";

    private String analyticsData = "";

    private String nielsenKey = "";

    private String nielsenUrl = "";

    private String nielsenCi = "";

    private String nielsenCa = "";

    private String nielsenPlacementId = "";

    private String nielsenCreativeId = "";

    private String viewabilityAction = "";

    private String extraActions = "";

    private String invalidCachedOfferIds = "";

    private String gratificationInfo = "";

    private String gratificationTime = "";

    private String webViewBaseUrl = "";

    private String comscoreCampaignId = "";
    private String comscoreCreativeId = "";
    private String comscorePlacementId = "";

    protected String adId;

    /**
     * 0 means no error. load keeps following wrappers only while this stays 0, and any nonzero
     * value set by a processing step ends the loop.
     */
    protected int errorCode = 0;

    public String durationText = "";

    public String adParameters = "";

    private double adOverlayDimensionRatio;

    private String adOverlayUrl;

    private boolean is360Video;

    private String videoPlacementType;

    private List<Hotspot> hotspots = new ArrayList<>();

    private String hapticFeedback = "";

    private String gestureInfo = "";

    private String moatImpressions = "";

    private boolean coppaEnabled = false;

    private boolean imaTracking = false;

    private String adTitle = "";

    private List<String> extensions = new ArrayList<>();

    /**
     * Rewritten by load from the parsed version attribute as a Double, so a document with
     * version="3" yields "3.0".
     */
    public String vastVersion = "2.0";

    protected List<SurveyNode> resources = new ArrayList<>();

    protected List<String> wrapperUrls = new ArrayList<>();

    /**
     * Read from the conditionalAd attribute of the first document's Ad element, and only when that
     * Ad also has an id attribute.
     */
    protected boolean conditionalAd = false;

    protected String adSystem = "unknown";
    protected String adSystemVersion = "unknown";

    protected boolean isJsVpaid;

    protected boolean isFlashVpaid;

    /**
     * Starts with errorCode 0 so load's loop condition allows the first pass.
     */
    public VastParser() {
        this(0);
    }

    /**
     * Used directly only by ERROR_INSTANCE to preset a nonzero code. Both VPAID flags start false,
     * and findLinearNode is the only shown code that sets them true.
     */
    private VastParser(int errorCode) {
        super();
        this.errorCode = errorCode;
        this.isJsVpaid = false;
        this.isFlashVpaid = false;
    }

    /**
     * Splits on ':' or '.', so "00:01:30.250" gives hours 0, minutes 1 and seconds 30. A fourth,
     * fractional part is ignored. Each part falls back to 0 through parseLongOr. A null input, or
     * one with fewer than three parts such as "90", gives Duration.ZERO.
     */
    public static Duration parseDuration(String durationAsString) {
        Duration duration = Duration.ZERO;
        if (durationAsString != null) {
            String[] parts = durationAsString.split(":|\\.");
            if (parts.length < 3) {
                duration = Duration.ZERO;
            } else {
                duration = Duration.ofHours(NumberParser.parseLongOr(parts[0], 0L))
                        .withMinutes(NumberParser.parseLongOr(parts[1], 0L))
                        .withSeconds(NumberParser.parseLongOr(parts[2], 0L));
                Logger.d("Duration: {} " + duration.getSeconds());
            }
        }
        return duration;
    }

    /**
     * Replaces the entry at index when the list already has one there; otherwise it appends. An
     * index greater than the current size still appends at the end, not at that index. A null node
     * is ignored.
     */
    private void addMediaFile(Node mediaNode, int index) {
        if (mediaNode != null) {
            if (mediaFiles.size() > index) {
                mediaFiles.set(index, new MediaFile(mediaNode));
            } else {
                mediaFiles.add(new MediaFile(mediaNode));
            }
        }
    }

    /**
     * Fills the eight {{...}} placeholders of HtmlTemplate and stores the page in the html field;
     * every getHtml call rebuilds it. The ad reaches the player in one of two ways. Normally the
     * XML is returned through a requestVASTXML script function (adTagXML). Only when regenerating
     * the XML threw is the tag URL passed instead (adTagUrl). Each value is escaped for the
     * context it lands in.
     */
    private String renderHtml(Boolean isSecure, Boolean showCloseButton, String wapBackgroundImage) {
        String html = HtmlTemplate.getTemplate();
        String xml = "";
        String adTagUri = "";
        // An http value means the last document was fetched from that URL, so VastBuilder
        // regenerates XML from this parser's accumulated state. Any other value is XML text that
        // load parsed directly and is embedded as is.
        if (vastTagUri.startsWith("http")) {
            try {
                VastBuilder vastBuilder = new VastBuilder();
                vastBuilder.build(this);
                xml = vastBuilder.toXmlString();
            } catch (Throwable e) {
                Logger.printStackTrace("VPAID Wrapper to inline failed,use wrapper now ", e);
                // Setting adTagUri switches both the requestVASTXML script and the adTag entry
                // below to the URL form.
                adTagUri = vastTagUri;
            }
        } else {
            xml = vastTagUri;
        }
        // Every occurrence of the session-id placeholder is replaced with the current session
        // UUID, or removed when there is no session. The brackets are escaped because replaceAll
        // takes a regex.
        if (xml.contains("[TELLALIN_SESSION_ID]")) {
            UUID sessionId = SessionManager.getSessionId();
            xml = xml.replaceAll("\\[TELLALIN_SESSION_ID\\]", sessionId != null ? sessionId.toString() : "");
        }
        // Null flags are treated as false. A null isSecure therefore selects the plain-http script
        // base.
        if (showCloseButton == null) {
            showCloseButton = false;
        }
        if (isSecure == null) {
            isSecure = false;
        }
        String VIDEO_JS_BASE_URL = "https://cdn.player.example/video-js-4.12";
        if (!isSecure) {
            VIDEO_JS_BASE_URL = "http://cdn.player.example/video-js-4.12";
        }
        // When no background image is given, the poster defaults to poster.png under the same
        // script base, so it follows the isSecure protocol choice.
        String backgroundImage = wapBackgroundImage == null ? VIDEO_JS_BASE_URL + "/poster.png" : wapBackgroundImage;
        // Emitted only with the close button. tellalin_on_close removes the video element using
        // the jQuery $ that the template loads, then calls closeInterstitial on an Android
        // JavaScript bridge if one exists, and otherwise window.external.notify. The span added
        // below calls this function from its onclick, and both depend on the same flag.
        String successCallback = showCloseButton ?
                "            <script type=\"text/javascript\">" +
                        "                    function is_tellalin_sdk() {" +
                        "                        return true;" +
                        "                    }" +
                        "                    function tellalin_on_close() {" +
                        "                        $(\"#tellalin-video\").remove();" +

                        "                        if (typeof(Android) != \"undefined\" && Android.closeInterstitial) {" +
                        "                            Android.closeInterstitial();" +
                        "                        } else {" +
                        "                            if (window.external && window.external.notify) {" +
                        "                                window.external.notify(\"closeInterstitial\");" +
                        "                            }" +
                        "                        }" +
                        "                    }" +
                        "            </script>" : "";

        // Emitted only when there is no fallback URL. The XML is escaped with JS_STRING_CHARS to
        // fit inside callback(null, '...'), so it's <Ad> becomes it\'s \x3cAd>. setTimeout with 0
        // delivers the XML asynchronously, after requestVASTXML has returned.
        String requestVASTXMLCallback = StringHelper.isEmpty(adTagUri) ?
                "            <script type=\"text/javascript\">" +
                        "                    function requestVASTXML(callback) {" +
                        "                        setTimeout(function () {" +
                        "                            " + "callback(null, '@xml@');".replace("@xml@", StringHelper.replaceEach(xml, JS_STRING_CHARS, JS_STRING_ESCAPES)) +
                        "                        }, 0);" +
                        "                    }" +
                        "            </script>" : "";

        // The template writes "vastClient":{ directly before this value, so this becomes the first
        // member of that object, followed by adsCancelTimeout. A URL like a?x=1&y=2 is written as
        // a?x=1&amp;y=2, which the attribute parser decodes back before the JSON is read.
        String adTag = StringHelper.isEmpty(adTagUri) ? "\"adTagXML\": \"requestVASTXML\"" : "\"adTagUrl\": \"" + StringHelper.replaceEach(adTagUri, ATTRIBUTE_JSON_STRING_CHARS, ATTRIBUTE_JSON_STRING_ESCAPES) + "\"";
        String closeButton = showCloseButton ?
                "            <span id=\"close\" onclick=\"tellalin_on_close()\"></span>" : "";
        // Paired by position with replacementList: moat_data receives analyticsData and moat_pc
        // receives analyticsKey. Both arrays must keep the same length and order.
        String[] searchList = new String[]{
                "{{VIDEO_JS_BASE}}",
                "{{showCloseButtonJS}}",
                "{{isEmptyURLJS}}",
                "{{closeButtonHtml}}",
                "{{vastClient}}",
                "{{videoWapBackgroundImage}}",
                "{{moat_data}}",
                "{{moat_pc}}"
        };
        // moatData is inserted into the JSON unquoted, so an empty value would break data-setup.
        // The "{}" default is written back to the field, and getAnalyticsData returns it
        // afterwards.
        if (StringHelper.isEmpty(analyticsData)) {
            analyticsData = "{}";
        }
        String[] replacementList = new String[]{
                VIDEO_JS_BASE_URL,
                successCallback,
                requestVASTXMLCallback,
                closeButton,
                adTag,
                StringHelper.replaceEach(backgroundImage, ATTRIBUTE_CHARS, ATTRIBUTE_ESCAPES),
                StringHelper.replaceEach(analyticsData, ATTRIBUTE_CHARS, ATTRIBUTE_ESCAPES),
                StringHelper.replaceEach(analyticsKey, ATTRIBUTE_JSON_STRING_CHARS, ATTRIBUTE_JSON_STRING_ESCAPES)
        };
        // The template is a single string built once, so only the returned copy is filled in.
        html = StringHelper.replaceEach(html, searchList, replacementList);
        this.html = html;
        return this.html;
    }

    /**
     * Sets skipOffsetMs from a VAST skip offset. A blank value gives 0. "25%" is taken as a share
     * of the parsed duration: 25 × 40 s ÷ 100 × 1000 = 10000 ms for a 00:00:40 ad, so
     * durationParsed must already be set. "hh:mm:ss" goes through Duration, with any fractional
     * part dropped. Fewer than three parts gives 0.
     */
    private void setSkipOffsetMs(String skipOffsetAttributeValue) {
        if (StringHelper.isBlank(skipOffsetAttributeValue)) {
            skipOffsetMs = (double) Duration.ZERO.toMillis();
        } else if (skipOffsetAttributeValue.endsWith("%")) {
            skipOffsetMs = NumberParser.parseDoubleOr(skipOffsetAttributeValue.substring(0, skipOffsetAttributeValue.length() -
                    1), 0D) * getDurationSeconds() / 100 * 1000;
        } else {
            // "00:00:05.500" splits into 00, 00, 05 and 500; only the first three are used, so the
            // result is built from 5 seconds.
            String[] durationParts = skipOffsetAttributeValue.split(":|\\.");
            if (durationParts.length < 3) {
                skipOffsetMs = (double) Duration.ZERO.toMillis();
            } else {
                skipOffsetMs = (double) Duration.ofHours(NumberParser.parseLongOr(durationParts[0], 0L))
                        .withMinutes(NumberParser.parseLongOr(durationParts[1], 0L))
                        .withSeconds(NumberParser.parseLongOr(durationParts[2], 0L)).toMillis();
            }
        }
    }

    /**
     * Processes one VAST 2 document and returns whether load should stop following wrappers. An
     * inline Ad returns true, even when errorCode was set, while a wrapper returns false so the
     * next tag is fetched. A missing Ad also returns false but sets 303, which ends the loop
     * through errorCode.
     */
    private boolean processVast2(int count, Node document) {
        boolean shouldStop = true;
        Node adNode = findAdNode(document);
        if (adNode != null) {
            Logger.d("Ad element is present");
            // count is 1 only for the first document, so adId and conditionalAd come from the
            // outermost Ad and are not replaced by wrapped ones.
            if (count == 1) {
                parseAdId(adNode);
                Logger.d("AD ID updated to: {} " + adId);
            }
            // A Wrapper child takes precedence: an Ad holding both is treated as a wrapper and its
            // InLine is not read.
            Node wrapperVastNode = findWrapperNode(adNode);
            Node inlineVastNode;
            if (wrapperVastNode == null) {
                Logger.d("This is not a wrapper.");
                inlineVastNode = findInlineNode(adNode);
                if (inlineVastNode != null) {
                    Logger.d("This is inline VAST");
                    parseImpressions(inlineVastNode);
                    parseErrors(inlineVastNode);
                    parseAdTitle(inlineVastNode);
                    // findLinearNode must run before parseMediaFiles and isJsVpaid, because it
                    // sets the JS VPAID flag that decides which media are collected and whether a
                    // click-through is read. parseDurationNode runs before parseExtensions because
                    // a percentage SkipOffset in the extension needs the duration.
                    Node linearNode = findLinearNode(inlineVastNode);
                    if (linearNode != null) {
                        parseTracking(linearNode);
                        parseDurationNode(linearNode);
                        parseExtensions(inlineVastNode);
                        parseMediaFiles(linearNode);
                        parseAdParameters(linearNode);
                        if (isJsVpaid()) {
                            Logger.d("JS Vpaid present");
                        } else {
                            parseClickThrough(linearNode);
                        }
                    } else {
                        Logger.e("No compatible linear node");
                        // Set when no Linear has an mp4, x-mp4 or JS VPAID media file, including
                        // when only Flash VPAID media exist. Companions are still parsed after
                        // this.
                        errorCode = 405;
                    }
                    parseCompanions(inlineVastNode);
                } else {
                    Logger.e("Inline Node Absent");
                    errorCode = 300;
                }
            } else {
                Logger.d("This is a wrapper");
                // May become null when the wrapper has no VASTAdTagURI. The next pass then uses
                // null as the tag content.
                vastTagUri = parseVastTagUri(wrapperVastNode);
                Logger.d("VastTagURI: {} " + vastTagUri);
                parseImpressions(wrapperVastNode);
                parseErrors(wrapperVastNode);

                // A wrapper's Linear carries no media, so the first one is taken without the media
                // checks that findLinearNode applies.
                Node linearNode = findFirstLinear(wrapperVastNode);
                if (linearNode != null) {
                    parseTracking(linearNode);
                }
                parseCompanions(wrapperVastNode);
                parseExtensions(wrapperVastNode);
                shouldStop = false;
            }
        } else {
            Logger.e("Ad element is absent");
            // Stopping is left false; the nonzero errorCode is what ends load's loop. It also
            // keeps load's final check from replacing this code with 302.
            errorCode = 303;
            shouldStop = false;
        }
        return shouldStop;
    }

    /**
     * Follows the same flow as processVast2, plus two VAST 3 steps: the linear skipoffset
     * attribute and the Icons of the linear creative, which are read for wrappers too. It returns
     * true for inline documents and false for wrappers or a missing Ad.
     */
    private boolean processVast3(int count, Node document) {
        boolean shouldStop;
        Node nodeAd = findAdNode(document);
        Logger.d("AdNode: {} " + (nodeAd == null ? null : nodeAd.getTextContent()));
        if (nodeAd != null) {
            Logger.d("Ad element is present");
            if (count == 1) {
                parseAdId(nodeAd);
                Logger.d("AD ID updated to: {} " + adId);
            }

            Node wrapperVastNode = findWrapperNode(nodeAd);
            Node inlineVastNode;

            if (wrapperVastNode == null) {
                Logger.d("This is inline VAST");
                inlineVastNode = findInlineNode(nodeAd);
                Logger.d("Inline node: {} " + (inlineVastNode == null ? null : inlineVastNode.getTextContent()));
                if (inlineVastNode != null) {
                    Logger.d("This is inline VAST");
                    parseImpressions(inlineVastNode);
                    parseErrors(inlineVastNode);
                    parseAdTitle(inlineVastNode);
                    Node linearNode = findLinearNode(inlineVastNode);
                    Logger.d("Supported linear node: {} " + (linearNode != null ? linearNode.getTextContent() : null));
                    if (linearNode != null) {
                        parseTracking(linearNode);
                        parseDurationNode(linearNode);
                        // Runs after parseDurationNode so a percentage offset has a duration to
                        // scale. It runs before parseExtensions, so an extension SkipOffset, when
                        // present, overrides this attribute value.
                        parseSkipOffset(linearNode);
                        parseExtensions(inlineVastNode);
                        parseMediaFiles(linearNode);
                        parseAdParameters(linearNode);
                        if (isJsVpaid()) {
                            Logger.e("JS Vpaid present");
                        } else {
                            // Icons and the click-through are skipped for JS VPAID creatives.
                            parseIcons(linearNode);
                            parseClickThrough(linearNode);
                        }
                    } else {
                        Logger.e("No compatible linear node");
                        errorCode = 405;
                    }
                    parseCompanions(inlineVastNode);
                } else {
                    Logger.e("Inline Node Absent");
                    errorCode = 300;
                }
                shouldStop = true;
            } else {
                Logger.d("This is a wrapper");
                vastTagUri = parseVastTagUri(wrapperVastNode);
                Logger.d("VastTagURI: {} " + vastTagUri);
                parseImpressions(wrapperVastNode);
                parseErrors(wrapperVastNode);

                Node linearNode = findFirstLinear(wrapperVastNode);
                if (linearNode != null) {
                    parseTracking(linearNode);
                    // Wrapper icons are written into the same map under the same keys, so a later
                    // document with icons overwrites them.
                    parseIcons(linearNode);
                }
                parseCompanions(wrapperVastNode);
                parseExtensions(wrapperVastNode);

                shouldStop = false;
            }
        } else {
            Logger.e("Ad element is absent");
            errorCode = 303;
            shouldStop = false;
        }
        return shouldStop;
    }

    /**
     * Null when the node has no AdTitle, replacing the "" default.
     */
    private void parseAdTitle(Node node) {
        adTitle = selectText("AdTitle", node);
    }

    /**
     * Reads only the first Icon whose offset is "complete" and the first whose offset is "start".
     * Their StaticResource text goes under the keys "complete" and "start". The creativeType and
     * the first IconClickTracking and IconClickThrough are read from the complete icon only. A key
     * whose element is missing still gets a null value through selectText.
     */
    private void parseIcons(Node linearNode) {
        Node quartileCompleteNode = evaluateNode("Icons/Icon[@offset=\"complete\"]", linearNode);
        Node quartileStartNode = evaluateNode("Icons/Icon[@offset=\"start\"]", linearNode);
        if (quartileCompleteNode != null) {
            icons.put("complete", selectText("StaticResource", quartileCompleteNode));
        }
        if (quartileCompleteNode != null && quartileCompleteNode.getAttributes() != null &&
                quartileCompleteNode.getAttributes().getNamedItem("creativeType") != null) {
            Node creativeType = quartileCompleteNode.getAttributes().getNamedItem("creativeType");
            icons.put("creativeType", creativeType.getTextContent());
        }
        if (quartileStartNode != null) {
            icons.put("start", selectText("StaticResource", quartileStartNode));
        }
        if (quartileCompleteNode != null) {
            icons.put("iconClickTracking", selectText("IconClicks/IconClickTracking", quartileCompleteNode));
            icons.put("iconClickThrough", selectText("IconClicks/IconClickThrough", quartileCompleteNode));
        }
    }

    /**
     * Returns the first Linear that has an mp4 or x-mp4 media file, or else a JS VPAID one. Within
     * each Linear, mp4 is checked first, so a Linear offering both is treated as plain video. A
     * Linear with only Flash VPAID media sets isFlashVpaid and scanning continues, so if no other
     * Linear qualifies the result is null and the caller sets 405.
     */
    private Node findLinearNode(Node inlineNode) {
        try {
            NodeList linearNodes = (NodeList) xPath.evaluate("Creatives/Creative/Linear", inlineNode, XPathConstants.NODESET);
            for (int i = 0; i < linearNodes.getLength(); i++) {
                Node linearNode = linearNodes.item(i);
                // selectText returns null only when nothing matches. An empty MediaFile element
                // yields "" and still qualifies the Linear.
                String mediaNodeScript = selectText("MediaFiles/MediaFile[@type=\"video/mp4\"]", linearNode);
                if (mediaNodeScript == null) {
                    mediaNodeScript = selectText("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", linearNode);
                }
                if (mediaNodeScript != null) {
                    Logger.d("Valid linear node: {} " + mediaNodeScript);
                    return linearNode;
                }

                mediaNodeScript = selectText("MediaFiles/MediaFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", linearNode);
                if (mediaNodeScript != null) {
                    Logger.d("Valid JS vpaid linearNode : {} " + mediaNodeScript);
                    // This flag lives on the parser and is not reset, so it also affects any later
                    // document loaded into this instance.
                    isJsVpaid = true;
                    return linearNode;
                }

                mediaNodeScript = selectText("MediaFiles/MediaFile[@type=\"application/x-shockwave-flash\" and @apiFramework=\"VPAID\" ]", linearNode);
                if (mediaNodeScript != null) {
                    Logger.d("Vpaid type application/javascript : {} " + mediaNodeScript);
                    isFlashVpaid = true;
                }
            }
        } catch (XPathExpressionException e) {
            Logger.printStackTrace("Exception: ", e);
        }
        return null;
    }

    /**
     * For JS VPAID it stores every matching JS media file. Otherwise it stores the mp4 files at
     * indexes 0..n-1 and the x-mp4 files after them. For example, 2 mp4 and 1 x-mp4 give indexes
     * 0, 1 and 2. Whitespace is stripped by rewriting the DOM text before MediaFile reads it.
     */
    private void parseMediaFiles(Node linearNode) {
        try {
            if (isJsVpaid) {
                NodeList mediaNodes = (NodeList) xPath.evaluate("MediaFiles/MediaFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", linearNode,
                        XPathConstants.NODESET);
                for (int i = 0; i < mediaNodes.getLength(); i++) {
                    Node node = mediaNodes.item(i);
                    node.setTextContent(StringHelper.replaceEach(node.getTextContent(), LINE_BREAKS, EMPTY_STRINGS));
                    addMediaFile(node, i);
                }
            } else {
                NodeList mediaNodes = (NodeList) xPath.evaluate("MediaFiles/MediaFile[@type=\"video/mp4\"]", linearNode,
                        XPathConstants.NODESET);
                Logger.d("MediaNodes are {} " + mediaNodes);
                for (int i = 0; i < mediaNodes.getLength(); i++) {
                    Logger.d("Media Node is {} " + mediaNodes.item(i));
                    addMediaFile(mediaNodes.item(i), i);
                }
                // The x-mp4 entries are offset by the mp4 count so they are stored after the mp4
                // entries instead of replacing them.
                int mp4Count = mediaNodes.getLength();
                mediaNodes = (NodeList) xPath.evaluate("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", linearNode,
                        XPathConstants.NODESET);
                for (int i = 0; i < mediaNodes.getLength(); i++) {
                    Node mNode = mediaNodes.item(i);
                    mNode.setTextContent(StringHelper.replaceEach(mNode.getTextContent(), LINE_BREAKS, EMPTY_STRINGS));
                    addMediaFile(mNode, mp4Count + i);
                }
            }
        } catch (XPathExpressionException e) {
            Logger.printStackTrace("Exception: ", e);
        }
        Logger.d("Media Files: {} " + mediaFiles);
    }

    /**
     * Appends; companions from every document in the wrapper chain are kept.
     */
    private void addCompanion(Node companionNode) {
        CompanionAd companion = new CompanionAd(companionNode, this);
        companionAds.add(companion);
    }

    /**
     * Serializes a node without the XML declaration. If the transform fails, whatever was written
     * so far, possibly "", is returned instead of an exception.
     */
    private String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (Throwable e) {
            Logger.printStackTrace("nodeToString Transformer Exception ", e);
        }
        return sw.toString();
    }

    public double getAdOverlayDimensionRatio() {
        return adOverlayDimensionRatio;
    }

    public String getAdOverlayUrl() {
        return adOverlayUrl;
    }

    public boolean is360Video() {
        return is360Video;
    }

    public String getVideoPlacementType() {
        return videoPlacementType;
    }

    public List<Hotspot> getHotspots() {
        return hotspots;
    }

    public String getHapticFeedback() {
        return hapticFeedback;
    }

    public String getGestureInfo() {
        return gestureInfo;
    }

    public String getMoatImpressions() {
        return moatImpressions;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    public boolean isImaTracking() {
        return imaTracking;
    }


    /**
     * The player page, assembled by the static blocks below in their textual order when the class
     * is initialized. It contains the {{...}} placeholders that renderHtml fills, so any
     * placeholder added here must also be added to renderHtml's search list.
     */
    public static class HtmlTemplate implements Serializable {
        private static String TEMPLATE =
                "<html>" +
                        "    <head>" +
                        "        <meta charset=\"utf-8\" />" +
                        "        <title>Tellalin Video</title>";
        //videojs
        static {
            // Loads the video player, its CSS and the VAST/VPAID plugin from the {{VIDEO_JS_BASE}}
            // chosen at render time.
            TEMPLATE += "            <link href=\"{{VIDEO_JS_BASE}}/video-js.css\" rel=\"stylesheet\">" +
                    "            <script src=\"{{VIDEO_JS_BASE}}/video.dev.js\" type=\"text/javascript\"></script>" +
                    "            <link href=\"{{VIDEO_JS_BASE}}/vpaid/videojs.vast.vpaid.min.css\" rel=\"stylesheet\">" +
                    "            <script src=\"{{VIDEO_JS_BASE}}/vpaid/videojs_4.vast.vpaid.js\"></script>";
        }

        static {
            TEMPLATE += "        <script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.12.0/jquery.min.js\"></script>" +
                    "        <script type=\"text/javascript\">" +
                    "                window.name = \"tellalin_video_window\";" +
                    "                console.log(window.name);" +
                    "        </script>";
        }

        static {
            // Filled with the close-handler script, or with "" when no close button is shown.
            TEMPLATE += "{{showCloseButtonJS}}";
        }
        static {
            // Filled with the requestVASTXML script when the ad is passed as inline XML, and
            // otherwise with "".
            TEMPLATE += "{{isEmptyURLJS}}";
        }
        static {
            TEMPLATE += "        <style type=\"text/css\">" +
                        "        .description {" +
                        "            background-color: #eee;" +
                        "            border: 1px solid #777;" +
                        "            padding: 10px;" +
                        "            font-size: .8em;" +
                        "            line-height: 1.5em;" +
                        "            font-family: Verdana, sans-serif;" +
                        "        }" +
                        "        .example-video-container {" +
                        "            display: inline-block;" +
                        "        }" +
                        "        #close {" +
                        "            display: block;" +
                        "            position: fixed;" +
                        "            width: 30px;" +
                        "            height: 30px;" +
                        "            top: 2px;" +
                        "            right: 2px;" +
                        "            background: url(https://icons.iconarchive.com/icons/kyo-tux/delikate/512/Close-icon.png);" +
                        "            background-size: 100% 100%;" +
                        "            background-repeat: no-repeat;" +
                        "            z-index: 1000000;" +
                        "        }" +
                        "        </style>";
        }
        static {
            TEMPLATE += "    </head>" +
                        "    <body>";
        }
        static {
            TEMPLATE += "{{closeButtonHtml}}";
        }
        static {
            // The data-setup attribute is single-quoted JSON. The triple brace is "{" followed by
            // the {{vastClient}} placeholder, which receives either "adTagXML": "requestVASTXML"
            // or "adTagUrl": "...". That is why the inserted strings use the escape tables for
            // single-quoted attributes.
            TEMPLATE += "            <div class=\"tellalin-video-container\" id=\"tellalin-video-container\" style=\"opacity: 100\">" +
                    "                <video name=\"tellalin-video\" id=\"tellalin-video\" class=\"video-js vjs-default-skin vjs-fullscreen\" autoplay controls preload=\"auto\"" +
                    "                poster=\"{{videoWapBackgroundImage}}\"" +
                    "                data-setup='{\"plugins\": {\"vastClient\":{{{vastClient}},\"adsCancelTimeout\":200000,\"adsEnabled\":true,\"vpaidFlashLoaderPath\": \"{{VIDEO_JS_BASE}}";
        }
        static {
            // Closes vastClient, plugins and the outer object with }}}. moatData is inserted
            // unquoted, so it must be valid JSON.
            TEMPLATE += "/vpaid/VPAIDFlash.swf\", \"moatData\":{{moat_data}}, \"moatPartnerCode\":\"{{moat_pc}}\" }}}'>";
        }
        static {
            TEMPLATE += "                    <source src=\"{{VIDEO_JS_BASE}}/loading.mp4\" type='video/mp4' />";
        }
        static {
            // tellalinOnComplete calls gratifyInterstitial on the Android bridge when present, and
            // otherwise sends "gratifyInterstitial" through window.external.notify.
            TEMPLATE += "                    <p>Video Playback Not Supported</p>" +
                        "                </video>" +
                        "            </div>" +
                        "<script>" +
                        "                function tellalinOnComplete() {\n" +
                        "                    if (typeof(Android) != \"undefined\" && Android.gratifyInterstitial) {\n" +
                        "                        Android.gratifyInterstitial();\n" +
                        "                    }else{\n" +
                        "                        if(window && window.external && window.external.notify) {\n" +
                        "                            window.external.notify(\"gratifyInterstitial\");\n" +
                        "                        }\n" +
                        "                    }\n" +
                        "                }" +
                        "</script>" +
                        "    </body>" +
                        "</html>";
        }

        public static String getTemplate() {
            return TEMPLATE;
        }
    }

    /**
     * A companion creative read from one Companion element: its size, one resource, click targets
     * and tracking events grouped by event name. It is ordered by ratioDifference.
     */
    public static class CompanionAd implements Serializable, Comparable {
        private String staticResource;
        private String htmlResource;
        private String creativeType;
        private String clickThrough;
        private List<String> clickTrackings;
        private Map<String, List<String>> trackingEvents;
        private int width;
        private int height;
        private int expandedWidth;
        private int expandedHeight;
        private int id;
        private String altText;

        public int getWidth() {
            return width;
        }

        /**
         * Compares orientation-independent aspect ratios using integer division. 300x250 gives
         * 300/250 = 1 and 728x90 gives 728/90 = 8, so the result is 1 − 8 = −7. A zero dimension
         * on either side gives 0, so the two compare as equal. Truncation makes 300x250 and
         * 300x300 equal as well.
         */
        public int ratioDifference(@NonNull CompanionAd thatAd) {
            return (getHeight() == 0 || getWidth() == 0 || thatAd.getHeight() == 0 || thatAd.getWidth() == 0) ? 0 :
                    ((getWidth() > getHeight() ? getWidth() / getHeight() : getHeight() / getWidth()) -
                            (thatAd.getWidth() > thatAd.getHeight() ? thatAd.getWidth() / thatAd.getHeight() : thatAd.getHeight() / thatAd.getWidth()));
        }

        public int getHeight() {
            return height;
        }

        public String getStaticResource() {
            return staticResource;
        }

        public String getHtmlResource() {
            return htmlResource;
        }

        /**
         * Delegates to ratioDifference, so sorting puts the ads with the smaller long-to-short
         * side ratio first. The argument must be a CompanionAd.
         */
        @Override
        public int compareTo(@NonNull Object another) {
            return ratioDifference((CompanionAd) another);
        }

        public String getCreativeType() {
            return creativeType;
        }

        public Map<String, List<String>> getTrackingEvents() {
            return trackingEvents;
        }

        public List<String> getClickTrackings() {
            return clickTrackings;
        }

        public String getClickThrough() {
            return clickThrough;
        }

        /**
         * Reads a Companion node through the parser's xPath, which must already be set by load.
         */
        public CompanionAd( Node companionNode, VastParser vastParser) {
            trackingEvents = new HashMap<>();
            clickTrackings = new ArrayList<>();
            NamedNodeMap attributes = companionNode.getAttributes();
            // Attribute names are matched exactly by getNamedItem. Numbers that do not parse fall
            // back to 0 through parseIntegerOr, as do absent attributes, which keep the int
            // default.
            for (String attributeName : COMPANION_ATTRIBUTES) {
                Node attributeNode = attributes.getNamedItem(attributeName);
                Logger.d("Attribute Value: {} " + (attributeNode == null ? null : attributeNode.getTextContent()));
                if (attributeNode != null) {
                    if ("id".equalsIgnoreCase(((Attr) attributeNode).getName())) {
                        id = NumberParser.parseIntegerOr(attributeNode.getTextContent(), 0);
                    } else if ("width".equalsIgnoreCase(((Attr) attributeNode).getName())) {
                        width = NumberParser.parseIntegerOr(attributeNode.getTextContent(), 0);
                    } else if ("height".equalsIgnoreCase(((Attr) attributeNode).getName())) {
                        height = NumberParser.parseIntegerOr(attributeNode.getTextContent(), 0);
                    } else if ("expandedWidth".equalsIgnoreCase(((Attr) attributeNode).getName())) {
                        expandedWidth = NumberParser.parseIntegerOr(attributeNode.getTextContent(),0);
                    } else if ("expandedHeight".equalsIgnoreCase(((Attr) attributeNode).getName())) {
                        expandedHeight = NumberParser.parseIntegerOr(attributeNode.getTextContent(),0);
                    }
                }
            }
            // The first StaticResource wins. Only when it is absent is HTMLResource tried, then
            // HtmlResource, so at most one of staticResource and htmlResource is set.
            try {
                Node staticResourceNode = (Node) vastParser.xPath.evaluate("StaticResource", companionNode,
                        XPathConstants.NODE);
                if (staticResourceNode != null) {
                    staticResource = staticResourceNode.getTextContent();
                    if (staticResourceNode.getAttributes() != null && staticResourceNode.getAttributes().getNamedItem
                            ("creativeType") != null) {
                        Node creativeTypeNode = staticResourceNode.getAttributes().getNamedItem("creativeType");
                        creativeType = creativeTypeNode.getTextContent();
                    }
                } else {
                    Node htmlResourceNode = (Node) vastParser.xPath.evaluate("HTMLResource", companionNode,
                            XPathConstants.NODE);
                    if (htmlResourceNode != null) {
                        htmlResource = htmlResourceNode.getTextContent();
                    } else {
                        Node camelCaseHtmlResourceNode = (Node) vastParser.xPath.evaluate("HtmlResource",
                                companionNode, XPathConstants.NODE);
                        if (camelCaseHtmlResourceNode != null) {
                            htmlResource = camelCaseHtmlResourceNode.getTextContent();
                        }
                    }
                }
            } catch (XPathExpressionException ex) {
                Logger.printStackTrace(ex);
            }
            // Only the first AltText is kept; without one, altText stays null.
            String altTextNodeValue = vastParser.selectText("AltText", companionNode);
            if (altTextNodeValue != null) {
                this.altText = altTextNodeValue;
            }
            try {
                NodeList trackingNodes = (NodeList) vastParser.xPath.evaluate(
                        "TrackingEvents/Tracking", companionNode, XPathConstants.NODESET);
                for (int i = 0; i < trackingNodes.getLength(); i++) {
                    Node trackingNode = trackingNodes.item(i);
                    // Each Tracking element here needs an event attribute. URLs are grouped into
                    // one list per event, in document order.
                    String s = trackingNode.getAttributes().getNamedItem("event").getTextContent();
                    if (trackingEvents.get(s) == null) {
                        trackingEvents.put(s, new ArrayList<String>());
                    }
                    trackingEvents.get(s).add(trackingNode.getTextContent());
                }
            } catch (XPathExpressionException ex) {
                Logger.printStackTrace(ex);
            }
            // Only the first CompanionClickThrough and the first CompanionClickTracking are read,
            // so clickTrackings holds at most one URL.
            String clickThroughNodeValue = vastParser.selectText("CompanionClickThrough", companionNode);
            if (clickThroughNodeValue != null) {
                clickThrough = clickThroughNodeValue;
            }
            String trackingNodeValue = vastParser.selectText("CompanionClickTracking", companionNode);
            if (trackingNodeValue != null) {
                clickTrackings.add(trackingNodeValue);
            }

        }
    }

    /**
     * One media entry. The string fields default to "" when their attribute is absent, while
     * scalable and maintainAspectRatio stay null, so "absent" can be told apart from "false".
     */
    public static class MediaFile implements Serializable {
        private String url = "";
        private String apiFramework = "";
        private String delivery = "";
        private String type = "";
        private String bitrate = "";
        private String width = "";
        private String height = "";
        private Boolean scalable;
        private Boolean maintainAspectRatio;

        /**
         * The URL is the element's raw text content. Callers strip whitespace first for x-mp4 and
         * JS media only.
         */
        MediaFile(Node node) {
            url = node.getTextContent();
            NamedNodeMap attributes = node.getAttributes();
            if (attributes.getNamedItem("delivery") != null) {
                delivery = attributes.getNamedItem("delivery").getTextContent();
            }
            // type is read without a null check. The XPath queries in parseMediaFiles select only
            // MediaFile elements with a type attribute, so it is present.
            type = attributes.getNamedItem("type").getTextContent();
            if (attributes.getNamedItem("bitrate") != null) {
                bitrate = attributes.getNamedItem("bitrate").getTextContent();
            }
            if (attributes.getNamedItem("apiFramework") != null) {
                apiFramework = attributes.getNamedItem("apiFramework").getTextContent();
            }
            if (attributes.getNamedItem("width") != null) {
                width = attributes.getNamedItem("width").getTextContent();
            }
            if (attributes.getNamedItem("height") != null) {
                height = attributes.getNamedItem("height").getTextContent();
            }
            // Boolean.parseBoolean gives true only for "true" in any case; any other text is
            // false.
            if (attributes.getNamedItem("scalable") != null) {
                scalable = Boolean.parseBoolean(attributes.getNamedItem("scalable").getTextContent());
            }
            if (attributes.getNamedItem("maintainAspectRatio") != null) {
                maintainAspectRatio = Boolean.parseBoolean(attributes.getNamedItem("maintainAspectRatio").getTextContent());
            }
        }

        public String getUrl() {
            return url;
        }

        public String getDelivery() {
            return delivery;
        }

        public String getType() {
            return type;
        }

        public String getBitrate() {
            return bitrate;
        }

        public String getWidth() {
            return width;
        }

        public String getHeight() {
            return height;
        }

        public Boolean getScalable() {
            return scalable;
        }

        public Boolean getMaintainAspectRatio() {
            return maintainAspectRatio;
        }

        public String getApiFramework() {
            return apiFramework;
        }
    }

    /**
     * A timed overlay card from the custom extension's Cards list. It has a resource URL with its
     * kind, click and view tracking, custom data and per-event trackers, plus the duration and
     * offset parsed with parseDuration.
     */
    public static class Card implements Serializable {

        private String id;
        private String url = "";
        private String creativeType = "";
        private String clickThrough = "";
        private List<String> clickTrackings;
        private List<String> viewTrackings;
        private Duration duration;
        private Duration offset;
        private String customData = "";
        private HashMap<String, List<String>> trackers;

        /**
         * Uses the parser's XPath helpers, so it can only be built during load.
         */
        Card(Node node, VastParser vastParser) {
            url = "";
            creativeType = "";
            clickTrackings = new ArrayList<>();
            clickThrough = "";
            viewTrackings = new ArrayList<>();
            customData = "";
            trackers = new HashMap<>();

            NamedNodeMap attributes = node.getAttributes();
            // The id, duration and offset attributes are read without null checks, so each Card
            // element must carry all three. A value parseDuration cannot split into three parts
            // becomes ZERO.
            id = attributes.getNamedItem("id").getNodeValue();
            duration = parseDuration(attributes.getNamedItem("duration").getNodeValue());
            offset = parseDuration(attributes.getNamedItem("offset").getNodeValue());
            Node staticResourceNode = vastParser.evaluateNode("StaticResource", node);
            if (staticResourceNode != null) {
                url = staticResourceNode.getTextContent();
                // "image" is set only when the StaticResource has a creativeType attribute;
                // without one, creativeType stays "" even though url is set. An HTMLResource, used
                // only when there is no StaticResource, gives "html".
                if (staticResourceNode.getAttributes().getNamedItem("creativeType") != null) {
                    creativeType = "image";
                }
            } else {
                Node htmlResourceNode = vastParser.evaluateNode("HTMLResource", node);
                if (htmlResourceNode != null) {
                    url = htmlResourceNode.getTextContent();
                    creativeType = "html";
                }
            }
            // Only the first CardClicks element is read. Every CardClickTracking under it is kept,
            // but only the first CardClickThrough.
            Node cardClicksNode = vastParser.evaluateNode("CardClicks", node);
            if (cardClicksNode != null) {
                Node clickThroughNode = vastParser.evaluateNode("CardClickThrough", cardClicksNode);
                if (clickThroughNode != null) {
                    clickThrough = clickThroughNode.getTextContent();
                }

                NodeList clickTrackingNodes = vastParser.selectNodes("CardClickTracking", cardClicksNode);
                if (clickTrackingNodes != null) {
                    for (int i = 0; i < clickTrackingNodes.getLength(); i++) {
                        clickTrackings.add(clickTrackingNodes.item(i).getTextContent());
                    }
                }
            }
            NodeList nodeCardViewTracking = vastParser.selectNodes("CardViewTracking", node);
            if (nodeCardViewTracking != null) {
                for (int i = 0; i < nodeCardViewTracking.getLength(); i++) {
                    viewTrackings.add(nodeCardViewTracking.item(i).getTextContent());
                }
            }
            Node nodeCustomData = vastParser.evaluateNode("CustomData", node);
            if (nodeCustomData != null) {
                customData = nodeCustomData.getTextContent();
            }
            NodeList cardTrackingNodes = vastParser.selectNodes("TrackingEvents/Tracking", node);
            if (cardTrackingNodes != null) {
                for (int i = 0; i < cardTrackingNodes.getLength(); i++) {
                    String tUrl = cardTrackingNodes.item(i).getTextContent();
                    String tEvent = "";
                    NamedNodeMap nodeMap = cardTrackingNodes.item(i).getAttributes();
                    if (nodeMap.getNamedItem("event") != null) {
                        tEvent = nodeMap.getNamedItem("event").getTextContent();
                    }
                    // A Tracking without an event attribute is stored under "". The first URL of
                    // an event goes into a new ArrayList because a singletonList alone could not
                    // take the later add.
                    List<String> list = trackers.get(tEvent);
                    if (list == null) {
                        trackers.put(tEvent, new ArrayList<>(Collections.singletonList(tUrl)));
                    } else {
                        list.add(tUrl);
                    }
                }
            }
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public String getCreativeType() {
            return creativeType;
        }

        public List<String> getClickTrackings() {
            return clickTrackings;
        }

        public String getClickThrough() {
            return clickThrough;
        }

        public Duration getDuration() {
            return duration;
        }

        public List<String> getViewTrackings() {
            return viewTrackings;
        }

        public String getCustomData() {
            return customData;
        }

        public HashMap<String, List<String>> getTrackers() {
            return trackers;
        }

        @Override
        public String toString() {
            return "Card{" +
                    "id='" + id + '\'' +
                    ", duration=" + duration +
                    ", offset=" + offset +
                    ", url='" + url + '\'' +
                    ", creativeType='" + creativeType + '\'' +
                    ", clickTracking=" + clickTrackings +
                    ", clickThrough='" + clickThrough + '\'' +
                    ", viewTracking=" + viewTrackings +
                    ", customData='" + customData + '\'' +
                    ", trackers=" + trackers +
                    '}';
        }
    }

    /**
     * Returns the first node matching expr relative to node, or null. A bad expression or any
     * other exception is logged and also gives null, so callers cannot tell a failure from no
     * match.
     */
    protected Node evaluateNode(String expr, Node node) {
        Node retValue = null;
        try {
            NodeList nodes = (NodeList) xPath.evaluate(expr, node,
                    XPathConstants.NODESET);
            if (nodes != null && nodes.getLength() > 0) {
                retValue = nodes.item(0);
            }
        } catch (Exception e) {
            Logger.printStackTrace("Exception: ", e);
        }
        return retValue;
    }

    /**
     * The absolute path resolves against the owning document whatever node is passed, so it finds
     * a VAST root element only.
     */
    protected Node findVastNode(Node document) {
        return evaluateNode("/VAST", document);
    }

    /**
     * Fetches and parses up to six VAST documents, following wrappers, and leaves errorCode 0 when
     * an inline ad was processed without error. Content that does not start with "http" is parsed
     * as XML itself. Results accumulate in this instance's fields. Failures are reported through
     * errorCode, not exceptions.
     */
    public void load(String uri, Context context) {
        try {
            // A fresh builder and XPath for each call. They must exist before any parse helper or
            // nested constructor runs.
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            xPath = xPathFactory.newXPath();
        } catch (ParserConfigurationException ex) {
            Logger.printStackTrace("Could not initialize the document builder factory!!", ex);
            return;
        }

        // count is incremented at the top of each pass and the loop runs while count <= 5 after a
        // pass. Passes 1 to 6 run, and the sixth ends the loop whatever its result.
        int count = 0;
        vastTagUri = uri;
        boolean imaTrackingRequired = false;
        boolean stopUpdate = false;
        String vastTagContent = "";
        do {
            count++;
            try {
                // Any other value, including raw XML from the caller or a wrapper whose
                // VASTAdTagURI is not a URL, is used as the content itself.
                if (vastTagUri != null && vastTagUri.startsWith("http")) {
                    vastTagContent = HttpClient.makeRequest(vastTagUri, "", RequestMethodType.GET, context);
                } else {
                    vastTagContent = vastTagUri;
                }
            } catch (TellalinException e) {
                // A failed request is treated like empty content, so it ends with errorCode 301
                // below.
                Logger.printStackTrace(e);
                vastTagContent = "";
            }
            // Sets 301 and leaves the loop, skipping parsing. The final 302 check is not reached
            // because errorCode is nonzero.
            if (StringHelper.isEmpty(vastTagContent)) {
                Logger.e("Empty url content");
                errorCode = 301;
                break;
            }
            InputStream inputStream = null;
            try {
                // The bytes are encoded with Encoding.CHARSET, and the stream is closed in the
                // finally block below.
                inputStream = new ByteArrayInputStream(vastTagContent.getBytes(Encoding.CHARSET));
                Element vastElement = documentBuilder.parse(inputStream).getDocumentElement();
                // The root must be a VAST element; any other XML sets 101 and ends the loop.
                Node vastNode = findVastNode(vastElement);
                if (vastNode != null) {
                    Logger.d("VAST element is present");
                } else {
                    Logger.e("XML is not VAST");
                    errorCode = 101;
                    break;
                }

                // "2.0" and "2.5" both take the VAST 2 path because only intValue is switched on.
                // A missing or non-numeric version sets 102.
                Maybe<Double> versionMaybe = parseVersion(vastNode);
                if (versionMaybe.isPresent()) {
                    Logger.d("vast version ---- {} " + versionMaybe.get());
                    vastVersion = "" + versionMaybe.get();
                    switch (versionMaybe.get().intValue()) {
                        case 2:
                            stopUpdate = processVast2(count, vastElement);
                            break;
                        case 3:
                            stopUpdate = processVast3(count, vastElement);
                            break;
                        case 4:
                            // processVast4 here only rejects the document with 102. Being
                            // protected, it can be overridden.
                            stopUpdate = processVast4(count, vastElement);
                            break;
                        default:
                            Logger.e("incompatible vast version");
                            errorCode = 102;
                            stopUpdate = true;
                            break;
                    }
                    // Copied after processing because parseExtensions may have just set
                    // imaTracking from the extension. Once the field is true, every later pass
                    // also stops here.
                    imaTrackingRequired = imaTracking;
                } else {
                    Logger.e("version is absent");
                    // stopUpdate stays false here, but the nonzero errorCode ends the loop.
                    errorCode = 102;
                }
            } catch (SAXException ex) {
                // Malformed XML and read errors both map to 100 and end the loop.
                Logger.printStackTrace("Exception: ", ex);
                errorCode = 100;
                break;
            } catch (IOException ex) {
                Logger.printStackTrace("Exception: ", ex);
                errorCode = 100;
                break;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Logger.printStackTrace("Could not close input stream", e);
                }
            }
            // When the extension asks for ImaTracking, wrapper following stops after this
            // document, and the final 302 check is skipped.
            if (imaTrackingRequired) {
                break;
            }

        } while (count <= 5 && !stopUpdate && errorCode == 0);

        // Reached with errorCode 0 only when the sixth document was still a wrapper, so this marks
        // that the wrapper limit ran out.
        if (!stopUpdate && !imaTrackingRequired && errorCode == 0) {
            errorCode = 302;
        }
    }

    /**
     * Rejects VAST 4 with 102 and returns true, so the loop stops without fetching more.
     */
    protected boolean processVast4(int count, Node document) {
        errorCode = 102;
        return true;
    }

    /**
     * An empty Maybe tells load that the version is missing or not a number.
     */
    protected Maybe<Double> parseVersion(Node vastNode) {
        String versionAttributeValue = selectText("@version", vastNode);
        return NumberParser.parseDouble(versionAttributeValue);
    }

    /**
     * Returns the text of the first match, or null when nothing matches or the expression fails.
     * An empty element gives "", not null.
     */
    protected String selectText(String expr, Node node) {
        String result;
        try {
            NodeList nodeList = (NodeList) xPath.evaluate(expr, node, XPathConstants.NODESET);
            result = null;
            if (nodeList != null && nodeList.getLength() > 0) {
                Logger.d("First element value: {} " + nodeList.item(0).getTextContent());
                result = nodeList.item(0).getTextContent();
            }
        } catch (Exception e) {
            Logger.printStackTrace("Exception: ", e);
            result = null;
        }
        return result;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * Whole seconds from the parsed Duration element. It is 0 until parseDurationNode runs, which
     * makes a percentage skip offset 0 ms.
     */
    public double getDurationSeconds() {
        return durationParsed.getSeconds();
    }

    /**
     * Only the first Ad in the document is considered.
     */
    protected Node findAdNode(Node vastElement) {
        return evaluateNode("/VAST/Ad[1]", vastElement);
    }

    /**
     * Returns all matches, an empty list when nothing matches, or null when the expression cannot
     * be evaluated.
     */
    protected NodeList selectNodes(String expr, Node node) {
        NodeList nodeList;
        try {
            nodeList = (NodeList) xPath.evaluate(expr, node, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            Logger.printStackTrace("Exception: ", e);
            nodeList = null;
        }
        return nodeList;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    /**
     * Sets adId only when the Ad has an id attribute; otherwise adId keeps its previous value.
     * conditionalAd is read only inside that case.
     */
    protected void parseAdId(Node adNode) {
        if (adNode != null) {
            if (adNode.getAttributes() != null && adNode.getAttributes().getNamedItem("id") != null) {
                adId = adNode.getAttributes().getNamedItem("id").getTextContent();
                if (adNode.getAttributes().getNamedItem("conditionalAd") != null) {
                    conditionalAd = Boolean.valueOf(adNode.getAttributes().getNamedItem("conditionalAd").getTextContent());
                }
            }
        }
    }

    public List<CompanionAd> getCompanionAds() {
        return companionAds;
    }

    /**
     * Relative lookups on the Ad element. processVast2 and processVast3 check for a Wrapper first.
     */
    protected Node findWrapperNode(Node adNode) {
        return evaluateNode("Wrapper", adNode);
    }
    public Map<String, List<String>> getTrackers() {
        return trackers;
    }

    protected Node findInlineNode(Node adNode) {
        return evaluateNode("InLine", adNode);
    }

    /**
     * Creates the "Impression" list even when a document has none, so the key exists after any
     * inline or wrapper pass. URLs from all documents are appended in order, and empty ones are
     * skipped.
     */
    protected void parseImpressions(Node node) {
        try {
            List<String> impressions = trackers.get("Impression");
            if (impressions == null) {
                impressions = new ArrayList<>();
                trackers.put("Impression", impressions);
            }
            NodeList nodeList = (NodeList) xPath.evaluate("Impression", node, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                String imp = nodeList.item(i).getTextContent();
                if (StringHelper.isNotEmpty(imp)) {
                    impressions.add(imp);
                }
            }
            Logger.d("Impressions: {} " + impressions);
        } catch (XPathExpressionException e) {
            Logger.printStackTrace("Exception: ", e);
        }
    }

    public boolean isJsVpaid() {
        return isJsVpaid;
    }

    public Double getSkipOffsetMs() {
        return skipOffsetMs;
    }

    /**
     * Works like parseImpressions but for the "Error" key. Here any exception is caught and
     * logged.
     */
    protected void parseErrors(Node node) {
        try {
            List<String> errors = trackers.get("Error");
            if (errors == null) {
                errors = new ArrayList<>();
                trackers.put("Error", errors);
            }
            NodeList nodeList = (NodeList) xPath.evaluate("Error", node, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                String imp = nodeList.item(i).getTextContent();
                if (StringHelper.isNotEmpty(imp)) {
                    errors.add(imp);
                }
            }
            Logger.d("Error: {} " + errors);
        } catch (Exception e) {
            Logger.printStackTrace("Exception: ", e);
        }
    }

    public String getAdId() {
        return adId;
    }


    /**
     * Keeps both the raw text and its parsed form. A missing Duration element sets durationText to
     * null and durationParsed to ZERO.
     */
    protected void parseDurationNode(Node node) {
        durationText = selectText("Duration", node);
        durationParsed = parseDuration(durationText);
    }

    /**
     * These fields are initialized with the others, before the constructor body runs, so their
     * defaults hold when load starts.
     */
    private Duration durationParsed = Duration.ZERO;
    private String clickThrough;
    private String html;
    private Double skipOffsetMs = 0.0;
    private double skipOffsetSeconds = 0.0;
    private double videoCost = 0.0;

    public List<Card> getCards() {
        return cards;
    }

    /**
     * Null when the Linear has no AdParameters element.
     */
    protected void parseAdParameters(Node linearNode) {
        adParameters = selectText("AdParameters", linearNode);
    }

    public String getAnalytics() {
        return analytics;
    }

    /**
     * Appends every Tracking URL to the list for its event, creating the list the first time. Each
     * Tracking needs an event attribute. It then makes sure "ClickTracking" exists and adds the
     * VideoClicks/ClickTracking URLs that have a value. Wrappers and inline documents all add to
     * the same lists.
     */
    protected void parseTracking(Node linear) {
        try {
            NodeList nodeList = (NodeList) xPath.evaluate("TrackingEvents/Tracking", linear, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                String event = node.getAttributes().getNamedItem("event").getTextContent();
                Logger.d("Node event: {} " + event);
                if (trackers.get(event) == null) {
                    trackers.put(event, new ArrayList<String>());
                }
                trackers.get(event).add(node.getTextContent());
            }
            if (trackers.get("ClickTracking") == null) {
                trackers.put("ClickTracking", new ArrayList<String>());
            }
            nodeList = (NodeList) xPath.evaluate("VideoClicks/ClickTracking", linear, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                String clickTrackingValue = nodeList.item(i).getTextContent();
                if (StringHelper.hasValue(clickTrackingValue)) {
                    trackers.get("ClickTracking").add(clickTrackingValue);
                    Logger.d("Click Tracking: {} " + clickTrackingValue);
                }
            }
        } catch (XPathExpressionException e) {
            Logger.printStackTrace("Exception: ", e);
        }
        Logger.d("Trackers: {} " + trackers);
    }

    public String getAnalyticsKey() {
        return analyticsKey;
    }

    /**
     * Takes the first ClickThrough only. Without one, it overwrites any earlier value with null.
     */
    protected void parseClickThrough(Node node) {
        clickThrough = selectText("VideoClicks/ClickThrough", node);
        Logger.d("Click Through: {} " + clickThrough);
    }

    public String getAnalyticsData() {
        return analyticsData;
    }

    /**
     * Reads three things from a document's Extensions. Each Extension is appended to extensions as
     * serialized XML. Then the first custom extension element is read into cards, skip offset,
     * analytics, placement and feature fields. Finally, viewable-impression verification nodes are
     * joined into moatImpressions. It runs for wrappers and inline ads, so values from later
     * documents override or extend earlier ones.
     */
    protected void parseExtensions(Node node) {

        NodeList nodes = selectNodes("Extensions/Extension", node);
        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) != null) {
                    extensions.add(nodeToString(nodes.item(i)));
                }
            }
        }

        // Only the first custom element found across all Extension entries is read.
        Node tellalinNode = evaluateNode("Extensions/Extension/Tellalin", node);
        if (tellalinNode != null) {
            NodeList cardNodes = selectNodes("Cards/Card", tellalinNode);
            Logger.d("CardNodes are {} " + cardNodes);
            if (cardNodes != null) {
                for (int i = 0; i < cardNodes.getLength(); i++) {
                    Logger.d("Media Node is {} " + cardNodes.item(i));
                    // Cards from every document in the chain are appended.
                    cards.add(new Card(cardNodes.item(i), this));
                }
            }
            Node vcNode = evaluateNode("vc", tellalinNode);
            if (vcNode != null) {
                // Non-numeric text falls back to 0.
                videoCost = NumberParser.parseDoubleOr(vcNode.getTextContent(), 0D);
            }

            // Runs after any linear skipoffset attribute, so this value wins when both exist. A
            // percentage uses the duration already parsed for this document.
            Node skipOffsetNode = evaluateNode("SkipOffset", tellalinNode);
            if (skipOffsetNode != null) {
                setSkipOffsetMs(skipOffsetNode.getTextContent());
            }

            Node analyticsNode = evaluateNode("Analytics", tellalinNode);
            if (analyticsNode != null) {
                this.analytics = analyticsNode.getTextContent();
            }

            Node analyticsKeyNode = evaluateNode("AnalyticsKey", tellalinNode);
            if (analyticsKeyNode != null) {
                this.analyticsKey = analyticsKeyNode.getTextContent();
            }

            Node analyticsDataNode = evaluateNode("AnalyticsData", tellalinNode);
            if (analyticsDataNode != null) {
                this.analyticsData = analyticsDataNode.getTextContent();
            }

            Node nielsenKeyNode = evaluateNode("NielsenKey", tellalinNode);
            if (nielsenKeyNode != null) {
                this.nielsenKey = nielsenKeyNode.getTextContent();
            }

            Node nielsenUrlNode = evaluateNode("NielsenUrl", tellalinNode);
            if (nielsenUrlNode != null) {
                this.nielsenUrl = nielsenUrlNode.getTextContent();
            }

            Node nielsenCiNode = evaluateNode("NielsenCI", tellalinNode);
            if (nielsenCiNode != null) {
                this.nielsenCi = nielsenCiNode.getTextContent();
            }

            Node nielsenCaNode = evaluateNode("NielsenCA", tellalinNode);
            if (nielsenCaNode != null) {
                this.nielsenCa = nielsenCaNode.getTextContent();
            }

            Node nielsenPlacementIdNode = evaluateNode("NielsenPlacementId", tellalinNode);
            if (nielsenPlacementIdNode != null) {
                this.nielsenPlacementId = nielsenPlacementIdNode.getTextContent();
            }

            Node nielsenCreativeIdNode = evaluateNode("NielsenCreativeId", tellalinNode);
            if (nielsenCreativeIdNode != null) {
                this.nielsenCreativeId = nielsenCreativeIdNode.getTextContent();
            }

            Node viewabilityActionNode = evaluateNode("ViewabilityAction", tellalinNode);
            if (viewabilityActionNode != null) {
                this.viewabilityAction = viewabilityActionNode.getTextContent();
            }

            Node extraActionsNode = evaluateNode("ExtraActions", tellalinNode);
            if (extraActionsNode != null) {
                this.extraActions = extraActionsNode.getTextContent();
            }

            Node invalidCachedOfferIdsNode = evaluateNode("InvalidCachedOfferIds", tellalinNode);
            if (invalidCachedOfferIdsNode != null) {
                this.invalidCachedOfferIds = invalidCachedOfferIdsNode.getTextContent();
            }

            Node gratificationInfoNode = evaluateNode("GratificationInfo", tellalinNode);
            if (gratificationInfoNode != null) {
                this.gratificationInfo = gratificationInfoNode.getTextContent();
            }

            Node gratificationTimeNode = evaluateNode("GratificationTime", tellalinNode);
            if (gratificationTimeNode != null) {
                this.gratificationTime = gratificationTimeNode.getTextContent();
            }

            Node webViewBaseUrlNode = evaluateNode("WebViewBaseUrl", tellalinNode);
            if (webViewBaseUrlNode != null) {
                this.webViewBaseUrl = webViewBaseUrlNode.getTextContent();
            }

            Node comscoreCampaignIdNode = evaluateNode("ComscoreCampaignId", tellalinNode);
            if (comscoreCampaignIdNode != null) {
                this.comscoreCampaignId = comscoreCampaignIdNode.getTextContent();
            }

            Node comscoreCreativeIdNode = evaluateNode("ComscoreCreativeId", tellalinNode);
            if (comscoreCreativeIdNode != null) {
                this.comscoreCreativeId = comscoreCreativeIdNode.getTextContent();
            }

            Node comscorePlacementIdNode = evaluateNode("ComscorePlacementId", tellalinNode);
            if (comscorePlacementIdNode != null) {
                this.comscorePlacementId = comscorePlacementIdNode.getTextContent();
            }
            // AdOverlayDimensionRatio is parsed with Double.valueOf, so its text must be a number.
            Node adOverlayNode = evaluateNode("AdOverlay", tellalinNode);
            if (adOverlayNode != null) {
                Node adOverlayDimensionRatioNode = evaluateNode("AdOverlayDimensionRatio", adOverlayNode);
                if (adOverlayDimensionRatioNode != null) {
                    this.adOverlayDimensionRatio = Double.valueOf(adOverlayDimensionRatioNode.getTextContent());
                }
                Node adOverlayUrlNode = evaluateNode("AdOverlayUrl", adOverlayNode);
                if (adOverlayUrlNode != null) {
                    this.adOverlayUrl = adOverlayUrlNode.getTextContent();
                }
            }
            Node videoPlacementTypeNode = evaluateNode("VideoPlacementType", tellalinNode);
            if (videoPlacementTypeNode != null) {
                this.videoPlacementType = String.valueOf(videoPlacementTypeNode.getTextContent());
            }

            Node is360VideoNode = evaluateNode("Is360Video", tellalinNode);
            if (is360VideoNode != null) {
                this.is360Video = Boolean.valueOf(is360VideoNode.getTextContent());
            }
            // A hotspot is added only when clickURL, pixelX, pixelY and iconURL are all present.
            // Otherwise it is logged and skipped. The pixel values must parse as doubles.
            Node video360Node = evaluateNode("Video360", tellalinNode);
            if (video360Node != null ) {
                NodeList hotspotNodes = selectNodes("Hotspots/Hotspot", video360Node);
                if (hotspotNodes != null) {
                    for (int i = 0; i < hotspotNodes.getLength(); i++) {
                        Node hotspotNode = hotspotNodes.item(i);
                        String clickURL =  selectText("clickURL", hotspotNode);
                        String pixelX =  selectText("pixelX", hotspotNode);
                        String pixelY =  selectText("pixelY", hotspotNode);
                        String iconURL =  selectText("iconURL", hotspotNode);
                        if (clickURL != null && pixelX != null && pixelY != null && iconURL != null) {
                            Hotspot hotspot = new Hotspot(clickURL, Double.parseDouble(pixelX), Double.parseDouble(pixelY),
                                    iconURL);
                            Logger.d("Hospot data : "+hotspot);
                            this.hotspots.add(hotspot);
                        } else {
                            Logger.e("Hotspots data : XML parsing issue");
                        }
                    }
                }
            }
            Node hapticFeedbackNode = evaluateNode("HapticFeedback", tellalinNode);
            if (hapticFeedbackNode != null) {
                this.hapticFeedback = hapticFeedbackNode.getTextContent();
            }
            Node gestureInfoNode = evaluateNode("GestureInfo", tellalinNode);
            if (gestureInfoNode != null) {
                this.gestureInfo = gestureInfoNode.getTextContent();
            }

            // Boolean.valueOf gives true only for "true" in any case. ImaTracking is what makes
            // load stop following wrappers.
            Node coppaEnabledNode = evaluateNode("CoppaEnabled",tellalinNode);
            if (coppaEnabledNode != null) {
                this.coppaEnabled = Boolean.valueOf(coppaEnabledNode.getTextContent());
            }
            Node imaTrackingNode = evaluateNode("ImaTracking",tellalinNode);
            if (imaTrackingNode != null) {
                this.imaTracking = Boolean.valueOf(imaTrackingNode.getTextContent());
            }
        }
        // Serialized ViewableImpression nodes from every Extension are joined with ";" after any
        // value kept from an earlier document.
        try {
            NodeList moatNodes = selectNodes("Extensions/Extension",node);
            if ( moatNodes != null && moatNodes.getLength() > 0) {
                // The earlier value gets its own separator. For example, previous "A" plus a new
                // node B builds "A;B;", and trimming gives "A;B".
                StringBuilder moatBuilder = new StringBuilder(StringHelper.isEmpty(moatImpressions) ? "" : moatImpressions + ";");
                for (int i = 0; i < moatNodes.getLength(); i++) {
                    NodeList viewableImpressionNode = selectNodes("AdVerifications/Verification/ViewableImpression", moatNodes.item(i));
                    if (viewableImpressionNode != null && viewableImpressionNode.getLength() > 0) {
                        for (int j = 0; j < viewableImpressionNode.getLength(); j++) {
                            Node moatNode = viewableImpressionNode.item(j);
                            if (moatNode != null) {
                                String moatImpressionNode = nodeToString(moatNode);
                                if (StringHelper.hasValue(moatImpressionNode)) {
                                    moatBuilder.append(moatImpressionNode);
                                    moatBuilder.append(";");
                                }
                            }
                        }
                    }
                }
                // Drops the trailing separator. With a previous value "A" and no new nodes, the
                // builder is "A;" and becomes "A" again. With no previous value and nothing found,
                // the builder is empty and moatImpressions is left unchanged.
                if (moatBuilder.lastIndexOf(";") != -1) {
                    moatImpressions = moatBuilder.deleteCharAt(moatBuilder.length()-1).toString();
                }
            }
        } catch (Exception exception) {
            Logger.printStackTrace("MOAT impression parsing error", exception);
        }
    }

    public String getNielsenKey() {
        return nielsenKey;
    }

    /**
     * Every Companion under every Creative is added, in document order, and appended to those of
     * earlier documents.
     */
    protected void parseCompanions(Node node) {
        try {
            NodeList nodeList = (NodeList) xPath.evaluate("Creatives/Creative/CompanionAds/Companion", node, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node companionNode = nodeList.item(i);
                Logger.d("Processing Companion Node: {} " + companionNode.getTextContent());
                addCompanion(companionNode);
            }
        } catch (XPathExpressionException e1) {
            Logger.printStackTrace("Exception: ", e1);
        }
        Logger.d("Companion Ads: {} " + companionAds);
    }

    public String getNielsenUrl() {
        return nielsenUrl;
    }

    /**
     * Trimmed because tag URIs often sit on their own line inside CDATA. The "http" prefix check
     * in load would fail on leading whitespace.
     */
    protected String parseVastTagUri(Node wrapperVastNode) {
        String tagUri = selectText("VASTAdTagURI", wrapperVastNode);
        return tagUri == null ? null : tagUri.trim();
    }
    public String getNielsenCi() {
        return nielsenCi;
    }

    /**
     * The first Linear of any Creative, chosen without regard to its media files.
     */
    protected Node findFirstLinear(Node wrapperVastNode) {
        return evaluateNode("Creatives/Creative/Linear[1]", wrapperVastNode);
    }

    public String getNielsenCa() {
        return nielsenCa;
    }

    /**
     * Reads the lowercase skipoffset attribute only. Without it, skipOffsetMs keeps its previous
     * value.
     */
    protected void parseSkipOffset(Node linearNode) {
        Node skipOffsetNode = null;
        if (linearNode.getAttributes() != null) {
            skipOffsetNode = linearNode.getAttributes().getNamedItem("skipoffset");
        }
        if (skipOffsetNode != null) {
            setSkipOffsetMs(skipOffsetNode.getTextContent());
        }
    }

    public String getNielsenPlacementId() {
        return nielsenPlacementId;
    }

    public String getNielsenCreativeId() {
        return nielsenCreativeId;
    }

    public String getViewabilityAction() {
        return viewabilityAction;
    }

    public String getExtraActions() {
        return extraActions;
    }


    public String getInvalidCachedOfferIds() {
        return invalidCachedOfferIds;
    }

    public String getGratificationInfo() {
        return gratificationInfo;
    }

    public String getGratificationTime() {
        return gratificationTime;
    }

    public String getWebViewBaseUrl() {
        return webViewBaseUrl;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Renders a new page on every call, and the page reflects the fields as they are at that
     * moment.
     */
    public String getHtml(Boolean isSecure, Boolean showCloseButton, String wapBackgroundImage) {
        return renderHtml(isSecure, showCloseButton,wapBackgroundImage);
    }

    /**
     * Parsed from the extension's vc element; 0 when absent or not numeric.
     */
    public double getVideoCost() {
        return videoCost;
    }

}
