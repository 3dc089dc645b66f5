/*
 * Builds an issue in two steps, and loadIssue runs both. The private constructor reads the
 * dictionary into pages, spreads, articles and ads. awakeFromJSONRepresentation then links pages
 * to the issue, spreads and articles, and wakes each page. jsonRepresentationInternal writes the
 * keys back, nesting each model's own representation; the base and ads paths are set by callers
 * and are not saved. Layout helpers combine the static screen sizes from configure with the first
 * page's size and the grid settings to size contents grid cells and pick the spreads on the grid's
 * first screen.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.richiekit.Helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An issue: its pages, spreads, articles and ads, with the settings of its presentation. Every
 * page is linked to its issue, spread and article.
 */
public class Issue extends BaseModel {

    /**
     * toInt is the ordinal, so PORTRAIT is 0, LANDSCAPE 1 and INVALID 2; reordering the constants
     * changes those numbers.
     */
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE,
        INVALID;

        public boolean isValid() {
            return this != INVALID;
        }

        public int toInt() {
            return ordinal();
        }
    }

    public static final int ARCHIVE_VERSION_MINIMUM = 1;
    public static final int METADATA_VERSION_MINIMUM = 1;
    public static final int CURRENT_FILE_FORMAT_VERSION = 1;

    /**
     * Shared by every issue and changed in place by configure, so a Size returned by
     * getScreenSizeForOrientation reflects later configure calls.
     */
    private static final Size sPortraitScreenSize = new Size();
    private static final Size sLandscapeScreenSize = new Size();

    /**
     * Optional in JSON, unlike mGUID, which is required.
     */
    private String mID;
    private String mGUID;
    private String mTitle;
    private String mProductName;
    private Date mPublishDate;
    private int mMetadataVersion;
    private int mPackageVersion;
    private String mAdSlotName;
    /**
     * These defaults hold only for issues built in code; the JSON constructor overwrites them.
     */
    private float mMaximumZoomFactor = 1;
    /**
     * Not read from or written to JSON; stays 0 until set.
     */
    private float mCustomMaximumZoomFactor;
    private int mGridPortraitColumns = 3;
    private int mGridCellSpacing;
    private boolean mUsesSpreadLayout;
    private boolean mMandatoryPagesProcessed;
    private ArrayList<Page> mPages = new ArrayList<>();
    private ArrayList<Spread> mSpreads = new ArrayList<>();
    private ArrayList<Article> mArticles = new ArrayList<>();
    /**
     * Keyed by identifier in insertion order; a repeated identifier replaces the earlier AdInfo
     * but keeps its first position.
     */
    private final Map<String, AdInfo> mAds = new LinkedHashMap<>();
    /**
     * Neither path is saved in JSON, so callers set both after loadIssue.
     */
    private File mIssueBasePath;
    private File mAdsContainerPath;

    /**
     * Sets the full screen sizes in both orientations.
     */
    public static void configure(int fullPortraitWidth, int fullPortraitHeight, int fullLandscapeWidth, int fullLandscapeHeight) {
        sPortraitScreenSize.width = fullPortraitWidth;
        sPortraitScreenSize.height = fullPortraitHeight;
        sLandscapeScreenSize.width = fullLandscapeWidth;
        sLandscapeScreenSize.height = fullLandscapeHeight;
    }

    public static Issue loadIssue(File jsonFile) throws Exception {
        String json = Helpers.loadStringFromDisk(jsonFile);
        // A null from loadStringFromDisk is turned into an exception here; JSON and key errors
        // come from the constructor.
        if (json == null) {
            throw new Exception("Could not read issue from " + jsonFile);
        }
        JSONObject dictionary = new JSONObject(json);
        Issue issue = new Issue(dictionary);
        // Runs only after the whole graph exists, since linking needs every page, spread and
        // article built.
        issue.awakeFromJSONRepresentation(dictionary);
        return issue;
    }

    Issue() {
    }

    private Issue(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        mID = dictionary.optString("id", null);
        // guid, both versions and the four arrays are required keys. maximumZoomFactor,
        // gridPortraitColumns, gridCellSpacing and usesSpreadLayout are not, so a missing one
        // fails with JSONException from its getter rather than JSONParsingException.
        mGUID = dictionary.getString("guid");
        mTitle = dictionary.optString("title", null);
        mProductName = dictionary.optString("productName", null);
        if (dictionary.has("publishDate")) {
            // Milliseconds since the epoch, as Date(long) takes them.
            mPublishDate = new Date(dictionary.getLong("publishDate"));
        }
        mMetadataVersion = dictionary.getInt("metadataVersion");
        mPackageVersion = dictionary.getInt("packageVersion");
        mAdSlotName = dictionary.optString("adSlotName", null);
        mMaximumZoomFactor = (float) dictionary.getDouble("maximumZoomFactor");
        mGridPortraitColumns = dictionary.getInt("gridPortraitColumns");
        mGridCellSpacing = dictionary.getInt("gridCellSpacing");
        mUsesSpreadLayout = dictionary.getBoolean("usesSpreadLayout");
        // Optional; a missing value reads as false.
        mMandatoryPagesProcessed = dictionary.optBoolean("mandatoryPagesProcessed");
        JSONArray pages = dictionary.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            mPages.add(new Page(pages.getJSONObject(i)));
        }
        JSONArray spreads = dictionary.getJSONArray("spreads");
        for (int i = 0; i < spreads.length(); i++) {
            mSpreads.add(new Spread(spreads.getJSONObject(i)));
        }
        JSONArray articles = dictionary.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            mArticles.add(new Article(articles.getJSONObject(i)));
        }
        JSONArray ads = dictionary.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            addAdInfo(new AdInfo(ads.getJSONObject(i)));
        }
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        // org.json drops a key put with null, so a null id, title, product name or ad slot is left
        // out and reads back as null.
        dictionary.put("id", mID);
        dictionary.put("guid", mGUID);
        dictionary.put("title", mTitle);
        dictionary.put("productName", mProductName);
        if (mPublishDate != null) {
            dictionary.put("publishDate", mPublishDate.getTime());
        }
        dictionary.put("metadataVersion", mMetadataVersion);
        dictionary.put("packageVersion", mPackageVersion);
        dictionary.put("adSlotName", mAdSlotName);
        dictionary.put("maximumZoomFactor", mMaximumZoomFactor);
        dictionary.put("gridPortraitColumns", mGridPortraitColumns);
        dictionary.put("gridCellSpacing", mGridCellSpacing);
        dictionary.put("usesSpreadLayout", mUsesSpreadLayout);
        dictionary.put("mandatoryPagesProcessed", mMandatoryPagesProcessed);
        dictionary.put("pages", jsonArrayOf(mPages));
        dictionary.put("spreads", jsonArrayOf(mSpreads));
        dictionary.put("articles", jsonArrayOf(mArticles));
        // Copied into a list in map order, so ads are saved in the order they were first added.
        dictionary.put("ads", jsonArrayOf(new ArrayList<>(mAds.values())));
        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("guid");
        requiredKeys.add("metadataVersion");
        requiredKeys.add("packageVersion");
        requiredKeys.add("pages");
        requiredKeys.add("spreads");
        requiredKeys.add("articles");
        requiredKeys.add("ads");
        return requiredKeys;
    }

    /**
     * Links every page to this issue, its spread and its article, then wakes the pages.
     */
    @Override
    protected void awakeFromJSONRepresentation(JSONObject dictionary) {
        super.awakeFromJSONRepresentation(dictionary);
        for (Page page : mPages) {
            page.setIssue(this);
        }
        for (int i = 0; i < mSpreads.size(); i++) {
            // Each spread gets the issue and its own index in mSpreads.
            mSpreads.get(i).link(this, i);
        }
        for (Article article : mArticles) {
            // Every index must lie within mPages, or this throws IndexOutOfBoundsException; a page
            // listed by two articles keeps the later one.
            for (int pageIndex : article.getPageIndexes()) {
                mPages.get(pageIndex).setArticle(article);
            }
        }
        for (Page page : mPages) {
            // Pages wake last, after their issue, spread and article links are set, and each gets
            // the issue's whole dictionary.
            page.awakeFromJSONRepresentation(dictionary);
        }
    }

    static ArrayList<Integer> intList(JSONArray array) throws JSONException {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getInt(i));
        }
        return list;
    }

    static JSONArray jsonArray(List<Integer> list) {
        JSONArray array = new JSONArray();
        for (int value : list) {
            array.put(value);
        }
        return array;
    }

    private static JSONArray jsonArrayOf(List<? extends BaseModel> models) throws JSONException {
        JSONArray array = new JSONArray();
        for (BaseModel model : models) {
            array.put(model.jsonRepresentation());
        }
        return array;
    }

    // Paths and identity

    public File getIssueBasePath() {
        return mIssueBasePath;
    }

    /**
     * HtmlOverlay resolves overlay folders against this path.
     */
    public void setIssueBasePath(File issueBasePath) {
        mIssueBasePath = issueBasePath;
    }

    public File getAdsContainerPath() {
        return mAdsContainerPath;
    }

    public void setAdsContainerPath(File adsContainerPath) {
        mAdsContainerPath = adsContainerPath;
    }

    public String getID() {
        return mID;
    }

    public void setID(String id) {
        mID = id;
    }

    public String getGUID() {
        return mGUID;
    }

    void setGUID(String guid) {
        mGUID = guid;
    }

    public String getTitle() {
        return mTitle;
    }

    void setTitle(String title) {
        mTitle = title;
    }

    public String getProductName() {
        return mProductName;
    }

    void setProductName(String productName) {
        mProductName = productName;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    void setPublishDate(Date publishDate) {
        mPublishDate = publishDate;
    }

    public int getMetadataVersion() {
        return mMetadataVersion;
    }

    void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public int getPackageVersion() {
        return mPackageVersion;
    }

    void setPackageVersion(int packageVersion) {
        mPackageVersion = packageVersion;
    }

    // Structure

    public ArrayList<Page> getPages() {
        return mPages;
    }

    public ArrayList<Spread> getSpreads() {
        return mSpreads;
    }

    ArrayList<Article> getArticles() {
        return mArticles;
    }

    /**
     * The spreads on the first screen of the contents grid when it opens at the given page.
     */
    public ArrayList<Spread> getVisibleSpreadsForTOCGridWithCurrentPage(int pageIndex) {
        // Portrait whenever every page has a portrait layout, landscape otherwise.
        Orientation orientation = supportsPortrait() ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
        Size screen = getScreenSizeForOrientation(orientation);
        Size cell = sizeOfGridThumbnailInOrientation(orientation);
        // Rows of cell plus spacing that cover the screen height, rounded up. Example: height
        // 1084, cell 522 and spacing 20 give 2 rows, so with 3 columns up to 6 spreads are shown.
        // A zero cell height gives 1 row.
        int rows = cell.height > 0 ? (int) Math.ceil(screen.height / (cell.height + mGridCellSpacing)) : 1;
        // The grid starts at the spread that holds the given page.
        int first = mSpreads.indexOf(mPages.get(pageIndex).getSpread());
        // Clipped at the end: with 10 spreads, first at 7 and 6 wanted, last is 10 and 3 spreads
        // are returned.
        int last = Math.min(mSpreads.size(), first + rows * mGridPortraitColumns);
        return new ArrayList<>(mSpreads.subList(first, last));
    }

    // Ads

    public ArrayList<String> getAdIdentifiers() {
        // A copy in insertion order; changing it leaves the issue's ads unchanged.
        return new ArrayList<>(mAds.keySet());
    }

    public AdInfo getAdInfo(String adIdentifier) {
        return mAds.get(adIdentifier);
    }

    void addAdInfo(AdInfo adInfo) {
        mAds.put(adInfo.getIdentifier(), adInfo);
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    void setAdSlotName(String adSlotName) {
        mAdSlotName = adSlotName;
    }

    // Zoom

    public float getMaximumZoomFactor() {
        return mMaximumZoomFactor;
    }

    void setMaximumZoomFactor(float maximumZoomFactor) {
        mMaximumZoomFactor = maximumZoomFactor;
    }

    public float getCustomMaximumZoomFactor() {
        return mCustomMaximumZoomFactor;
    }

    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor) {
        // Kept apart from mMaximumZoomFactor; nothing here combines the two.
        mCustomMaximumZoomFactor = customMaximumZoomFactor;
    }

    // Layout

    /**
     * Every page has a portrait layout.
     */
    public boolean supportsPortrait() {
        return supports(Orientation.PORTRAIT);
    }

    /**
     * Every page has a landscape layout.
     */
    public boolean supportsLandscape() {
        return supports(Orientation.LANDSCAPE);
    }

    /**
     * False for an issue with no pages, as well as when any page lacks the layout.
     */
    private boolean supports(Orientation orientation) {
        for (Page page : mPages) {
            if (!page.hasPageOrientationForOrientation(orientation)) {
                return false;
            }
        }
        return !mPages.isEmpty();
    }

    public boolean usesSpreadLayout() {
        return mUsesSpreadLayout;
    }

    void setUsesSpreadLayout(boolean usesSpreadLayout) {
        mUsesSpreadLayout = usesSpreadLayout;
    }

    public int getGridPortraitColumns() {
        return mGridPortraitColumns;
    }

    void setGridPortraitColumns(int gridPortraitColumns) {
        mGridPortraitColumns = gridPortraitColumns;
    }

    public int getGridCellSpacing() {
        return mGridCellSpacing;
    }

    void setGridCellSpacing(int gridCellSpacing) {
        mGridCellSpacing = gridCellSpacing;
    }

    /**
     * A contents grid cell: the screen width shared by the columns, as tall as the first page of
     * the issue in that orientation (a two-page spread in landscape when the issue uses spreads).
     */
    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        Size screen = getScreenSizeForOrientation(orientation);
        // Screen width less spacing on both sides of every column, shared among the columns.
        // Example: width 1200, 3 columns and spacing 20 give (1200-80)/3 = 373.
        int width = (int) ((screen.width - (mGridPortraitColumns + 1) * mGridCellSpacing) / mGridPortraitColumns);
        // The first page stands for every page, so the issue needs at least one page. Its portrait
        // layout is used when it has none for this orientation.
        Page page = mPages.get(0);
        Size pageSize = page.getPageOrientation(page.hasPageOrientationForOrientation(orientation) ? orientation : Orientation.PORTRAIT).getPageSize();
        float pagesAcross = mUsesSpreadLayout && orientation == Orientation.LANDSCAPE ? 2 : 1;
        // The height keeps the page's aspect ratio across the pages in a cell. Example: a 1000 by
        // 1400 page and width 373 give 522 for one page, or 261 when two pages share the cell.
        return new Size(width, Math.round(width * pageSize.height / (pageSize.width * pagesAcross)));
    }

    public Size getScreenSizeForOrientation(Orientation orientation) {
        // Any orientation other than PORTRAIT, INVALID included, gets the landscape size.
        return orientation == Orientation.PORTRAIT ? sPortraitScreenSize : sLandscapeScreenSize;
    }

    // Processing

    public void setMandatoryPagesProcessed(boolean mandatoryPagesProcessed) {
        // Saved by jsonRepresentationInternal and restored with optBoolean, defaulting to false.
        mMandatoryPagesProcessed = mandatoryPagesProcessed;
    }

    @Override
    public String toString() {
        return "Issue{" + mID + ", " + mGUID + ", " + mTitle + "}";
    }
}
