/*
 * Builds an Issue from metadata XML in one forward pass with a pull parser, reacting only to start
 * tags and taking all data from attributes. The loop keeps the most recent page and page
 * orientation in local variables, so orientation and overlay elements attach to whatever page or
 * orientation came last in document order, whatever the end tags say. Static helpers each read one
 * element, with required and optional enforcing attribute presence and supplying defaults. Every
 * failure, from a missing attribute to a bad number, URL or date, leaves as an XMLParsingException
 * wrapping the cause.
 */
package fi.selbenix.maggio.reader.model;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads an issue's metadata XML:
 * <pre>
 * &lt;issue guid title productName publishDate="yyyy-MM-dd" metadataVersion packageVersion adSlotName?
 *        maximumZoomFactor gridPortraitColumns gridCellSpacing usesSpreadLayout&gt;
 *   &lt;ad identifier packageURL byteSize/&gt;
 *   &lt;page index guid analyticsID? adID? noAdsAfter?&gt;
 *     &lt;portrait|landscape width height originalWidth? originalHeight? image? contentData?&gt;
 *       &lt;overlay path width height/&gt;
 *     &lt;/portrait|landscape&gt;
 *   &lt;/page&gt;
 *   &lt;spread pages="0 1" forcedPageOrientation="portrait|landscape"? landscapeThumbnails?/&gt;
 *   &lt;article title kicker? pages="0 1"/&gt;
 * &lt;/issue&gt;
 * </pre>
 * Sizes are in pixels of the page image, original sizes in points, overlay sizes in dp and paths
 * relative to the issue archive's root. Pages come in index order.
 */
public class IssueXMLParser {

    public Issue parse(InputStream in) throws XMLParsingException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            Issue issue = new Issue();
            Page page = null;
            PageOrientation pageOrientation = null;
            int event;
            // End tags, text and whitespace are skipped, so nesting is never checked and only the
            // order of start tags matters.
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "issue":
                        readIssue(parser, issue);
                        break;
                    case "ad":
                        // A missing byteSize counts as zero bytes, while identifier and packageURL
                        // are required and a malformed URL throws MalformedURLException.
                        issue.addAdInfo(new AdInfo(required(parser, "identifier"), new URL(required(parser, "packageURL")),
                                Long.parseLong(optional(parser, "byteSize", "0"))));
                        break;
                    case "page":
                        page = readPage(parser, issue);
                        break;
                    case "portrait":
                    case "landscape":
                        // An orientation element before any page finds page null and fails with
                        // NullPointerException inside readPageOrientation.
                        pageOrientation = readPageOrientation(parser, page);
                        break;
                    case "overlay":
                        // An overlay before any portrait or landscape element finds
                        // pageOrientation null and fails with NullPointerException, which the
                        // catch below wraps like any other error.
                        pageOrientation.addHtmlOverlay(new HtmlOverlay(required(parser, "path"),
                                new Size(Integer.parseInt(required(parser, "width")), Integer.parseInt(required(parser, "height")))));
                        break;
                    case "spread":
                        String forced = parser.getAttributeValue(null, "forcedPageOrientation");
                        issue.getSpreads().add(new Spread(indexes(required(parser, "pages")),
                                forced == null ? null : Issue.Orientation.valueOf(forced.toUpperCase(Locale.US)),
                                Boolean.parseBoolean(optional(parser, "landscapeThumbnails", "false"))));
                        break;
                    case "article":
                        issue.getArticles().add(new Article(required(parser, "title"),
                                parser.getAttributeValue(null, "kicker"), indexes(required(parser, "pages"))));
                        break;
                    default:
                        // An element not listed rejects the whole document rather than being
                        // ignored.
                        throw new IllegalArgumentException("Unknown element <" + parser.getName() + ">");
                }
            }
            // Ads and articles may be absent, but at least one page and one spread must have been
            // read.
            if (issue.getPages().isEmpty() || issue.getSpreads().isEmpty()) {
                throw new IllegalArgumentException("An issue needs pages and spreads");
            }
            // Runs only after the whole document has been read and has passed the check above,
            // with null as its argument.
            issue.awakeFromJSONRepresentation(null);
            return issue;
        } catch (Exception e) {
            throw new XMLParsingException("Invalid issue metadata XML", e);
        }
    }

    /**
     * Only guid, metadataVersion and packageVersion are required; title, productName, publishDate
     * and adSlotName stay null when absent, and the layout settings fall back to defaults.
     */
    private static void readIssue(XmlPullParser parser, Issue issue) throws Exception {
        issue.setGUID(required(parser, "guid"));
        issue.setTitle(parser.getAttributeValue(null, "title"));
        issue.setProductName(parser.getAttributeValue(null, "productName"));
        String publishDate = parser.getAttributeValue(null, "publishDate");
        if (publishDate != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // The date has no time part, so it becomes midnight UTC of that day; without setting
            // the zone it would be midnight in the device's zone and shift with it. Text that
            // doesn't match the pattern throws ParseException.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            issue.setPublishDate(format.parse(publishDate));
        }
        issue.setMetadataVersion(Integer.parseInt(required(parser, "metadataVersion")));
        issue.setPackageVersion(Integer.parseInt(required(parser, "packageVersion")));
        issue.setAdSlotName(parser.getAttributeValue(null, "adSlotName"));
        // The defaults are a zoom factor of 1, three portrait grid columns, zero cell spacing and
        // no spread layout.
        issue.setMaximumZoomFactor(Float.parseFloat(optional(parser, "maximumZoomFactor", "1")));
        issue.setGridPortraitColumns(Integer.parseInt(optional(parser, "gridPortraitColumns", "3")));
        issue.setGridCellSpacing(Integer.parseInt(optional(parser, "gridCellSpacing", "0")));
        // parseBoolean yields true only for "true" in any letter case, so a value such as "yes" or
        // "1" means false.
        issue.setUsesSpreadLayout(Boolean.parseBoolean(optional(parser, "usesSpreadLayout", "false")));
    }

    private static Page readPage(XmlPullParser parser, Issue issue) {
        Page page = new Page();
        page.setIndexInIssue(Integer.parseInt(required(parser, "index")));
        // Pages must arrive as 0, 1, 2 and so on, because the index has to equal the number of
        // pages already read: after pages 0 and 1 only index 2 passes, and a gap or a repeat
        // throws.
        if (page.getIndexInIssue() != issue.getPages().size()) {
            throw new IllegalArgumentException("Page " + page.getIndexInIssue() + " out of order");
        }
        page.setGuid(required(parser, "guid"));
        page.setAnalyticsID(parser.getAttributeValue(null, "analyticsID"));
        page.setAdID(parser.getAttributeValue(null, "adID"));
        page.setNoAdsAfter(Boolean.parseBoolean(optional(parser, "noAdsAfter", "false")));
        // Adding the page before returning is what lets the next page's order check count it.
        issue.getPages().add(page);
        return page;
    }

    private static PageOrientation readPageOrientation(XmlPullParser parser, Page page) {
        PageOrientation pageOrientation = new PageOrientation();
        // The element name itself, portrait or landscape, picks the orientation.
        pageOrientation.setOrientation(Issue.Orientation.valueOf(parser.getName().toUpperCase(Locale.US)));
        pageOrientation.setPageSize(new Size(Integer.parseInt(required(parser, "width")), Integer.parseInt(required(parser, "height"))));
        String originalWidth = parser.getAttributeValue(null, "originalWidth");
        // originalHeight is required only when originalWidth is present; an originalHeight on its
        // own is ignored.
        if (originalWidth != null) {
            pageOrientation.setOriginalPageSize(new Size(Float.parseFloat(originalWidth), Float.parseFloat(required(parser, "originalHeight"))));
        }
        // image and contentData may be absent and are then stored as null; getPageFileReference
        // never returns null, so no check is needed.
        pageOrientation.getPageFileReference().setFilePath(parser.getAttributeValue(null, "image"));
        pageOrientation.getPageFileReference().setContentDataPath(parser.getAttributeValue(null, "contentData"));
        if (pageOrientation.getOrientation() == Issue.Orientation.PORTRAIT) {
            page.setPortraitPageOrientation(pageOrientation);
        } else {
            page.setLandscapePageOrientation(pageOrientation);
        }
        return pageOrientation;
    }

    private static ArrayList<Integer> indexes(String list) {
        ArrayList<Integer> indexes = new ArrayList<>();
        // Trimming and then splitting on runs of whitespace reads " 0  1 " as [0, 1]; an empty or
        // blank list gives one empty token and throws NumberFormatException.
        for (String index : list.trim().split("\\s+")) {
            indexes.add(Integer.parseInt(index));
        }
        return indexes;
    }

    private static String required(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            // The message names the element being read, for example "<page> lacks guid".
            throw new IllegalArgumentException("<" + parser.getName() + "> lacks " + name);
        }
        return value;
    }

    private static String optional(XmlPullParser parser, String name, String fallback) {
        String value = parser.getAttributeValue(null, name);
        // The fallback is a string so callers parse either value the same way; a present but
        // malformed value still throws when parsed.
        return value != null ? value : fallback;
    }
}
