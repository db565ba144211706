/*
 * Restores a backed-up OneNote notebook, section or page from a recovery point into OneNote
 * through the gate factory. voidHandle walks from the chosen row up to its notebook, then restores
 * that notebook, the matching sections and their pages in order. Each of those steps goes through
 * restoreOneNote, which reuses, skips, removes or renames a same-named destination item before
 * creating one. Each created page gets its HTML from a stored blob. Its stored resources are then
 * pushed in with multipart replace commands that target element ids read back from the page
 * content. The point row and the overwrite behaviour are fields set at the start of voidHandle and
 * read by the later helpers, so those helpers rely on voidHandle having run first.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.OneNoteType;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.OneNoteResourceRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.OneNote;
import com.company.office365.outlook.handler.backup.BackupOneNoteHandler;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.RowUtils;
import com.company.product.util.StreamUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.XmlUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each instance handles one chosen row, passed to the constructor; the point row and overwrite
 * behaviour are filled in per run by voidHandle.
 */
public class RecoveryOneNoteHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {
    /**
     * Boundary string shared by the multipart builder and the Content-Type header of the update
     * request; both must carry the same value or the parts cannot be split.
     */
    public static final String PAGE_CONTENT_BOUNDARY = "PageContentBoundary";
    /**
     * Attributes that point at the resource's source; prepareTemplate drops them so the stored
     * references cannot override the "name:" reference to the uploaded part.
     */
    private static final Set<String> SKIP_ATTRIBUTES = Stream.of("data-fullres-src-type", "data-fullres-src", "data", "src").collect(Collectors.toSet());

    /**
     * Already ends in "/onenote"; every notebook, section, page and content path below is built
     * from it.
     */
    private String basePath;
    /**
     * Recovery point used to read the stored blobs and to page the stored rows; stays null until
     * voidHandle loads it.
     */
    private PointRow pointRow;
    private OneNoteRow oneNoteRow;
    private OverwriteBehaviour overwriteBehaviour;
    /**
     * Page size for the listing requests in findByName.
     */
    private final int oneNoteLimit = 100;
    /**
     * Non-greedy and without DOTALL, so it matches only the first title whose text sits on one
     * line, since "." does not cross line breaks.
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile("<title>(.*?)</title>", Pattern.MULTILINE);

    /**
     * The base path gets "/onenote" appended, so "base" becomes "base/onenote".
     */
    public RecoveryOneNoteHandler(
            final String basePath,
            final OneNoteRow oneNoteRow) {
        this.basePath = String.join("/", basePath, "onenote");
        this.oneNoteRow = oneNoteRow;
    }

    /**
     * Ordering is fixed: the notebook is created or found first because its id forms the section
     * path, and each section is created or found before its pages because its id forms the page
     * path.
     */
    @Override
    protected void voidHandle() {
        // Read before any restore step, since restoreOneNote switches on it for the chosen item.
        overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));

        PointRow pointFilter = new PointRow();
        pointFilter.setId(oneNoteRow.getPointId());
        final OutlookDaoFactory outlookDaoFactory = getSessionFactory().getDaoFactory();
        pointRow = outlookDaoFactory.getPointDao().get(pointFilter);
        // Without the point no blob can be read, so the run stops here.
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received \"%s\".", oneNoteRow.getPointId());
        }

        // walk up to the owning notebook
        OneNoteRow notebookRow = oneNoteRow;
        // Follows parent ids upward until a notebook row is reached; when the chosen row is itself
        // a notebook the loop body never runs.
        while (!Objects.equals(notebookRow.getType(), OneNoteType.NOTEBOOKS)) {
            notebookRow = getSessionFactory().getDaoFactory().getOneNoteDao().get(notebookRow.getParentId());
        }

        final String notebookPath = String.join("/", basePath, "notebooks");
        // For a notebook that is not the chosen item, an existing one with the same name is reused
        // and its id is returned instead of creating a copy.
        final String notebookId = restoreOneNote(notebookPath, notebookRow);

        final String sectionPath = String.join("/", basePath, "notebooks", notebookId, "sections");
        DaoCriteria.Builder sectionDaoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(1000);
        // When the chosen row is a section it is the only candidate and the loop runs once.
        // Otherwise stored rows of the point are read in pages of 1000, with the offset advanced
        // after each read, until an empty page ends the loop.
        List<OneNoteRow> sectionRows = Collections.singletonList(oneNoteRow);
        do {
            if (!Objects.equals(oneNoteRow.getType(), OneNoteType.SECTIONS)) {
                sectionRows = getSessionFactory().getDaoFactory().getOneNoteDao().getRecursiveFull(pointRow, sectionDaoCriteriaBuilder);
                sectionDaoCriteriaBuilder.setOffset(sectionDaoCriteriaBuilder.getOffset().longValue() + sectionDaoCriteriaBuilder.getLimit().longValue());
            }

            for (OneNoteRow sectionRow : sectionRows) {
                // Keeps sections of this notebook only. When a page was chosen, it keeps just the
                // page's parent section; when a notebook was chosen, every section of it passes.
                if (Objects.equals(sectionRow.getType(), OneNoteType.SECTIONS) &&
                        Objects.equals(sectionRow.getParentId(), notebookRow.getId()) &&
                        (!Objects.equals(oneNoteRow.getType(), OneNoteType.PAGES) || Objects.equals(sectionRow.getId(), oneNoteRow.getParentId()))) {

                    final String sectionId = restoreOneNote(sectionPath, sectionRow);

                    // Pages are addressed under the section id alone, not under the notebook path.
                    final String pagePath = String.join("/", basePath, "sections", sectionId, "pages");
                    DaoCriteria.Builder pageDaoCriteriaBuilder = DaoCriteria.newBuilder()
                            .setOffset(0)
                            .setLimit(1000);
                    // Same paging as for sections. A chosen page is the single candidate and the
                    // loop runs once; otherwise every stored page under this section is restored.
                    List<OneNoteRow> pageRows = Collections.singletonList(oneNoteRow);
                    do {
                        if (!Objects.equals(oneNoteRow.getType(), OneNoteType.PAGES)) {
                            pageRows = getSessionFactory().getDaoFactory().getOneNoteDao().getRecursiveFull(pointRow, pageDaoCriteriaBuilder);
                            pageDaoCriteriaBuilder.setOffset(pageDaoCriteriaBuilder.getOffset().longValue() + pageDaoCriteriaBuilder.getLimit().longValue());
                        }
                        for (OneNoteRow pageRow : pageRows) {
                            if (Objects.equals(pageRow.getType(), OneNoteType.PAGES) && Objects.equals(pageRow.getParentId(), sectionRow.getId())) {
                                restoreOneNote(pagePath, pageRow);
                            }
                        }
                    } while (!Objects.equals(oneNoteRow.getType(), OneNoteType.PAGES) && !pageRows.isEmpty());
                }
            }
        } while (!Objects.equals(oneNoteRow.getType(), OneNoteType.SECTIONS) && !sectionRows.isEmpty());
    }

    /**
     * Returns the destination id for the row. An existing same-named item is reused unless the row
     * is the chosen item. In that case SKIP returns the existing id, and OVERWRITE removes the
     * item and creates a new one. RENAME, and OVERWRITE on notebooks or on a forbidden removal,
     * creates a renamed item beside it.
     */
    private String restoreOneNote(String createPath, OneNoteRow oneNoteRow) {
        OneNote oneNote = findByName(createPath, oneNoteRow, true);
        if (Objects.nonNull(oneNote)) {
            getSessionFactory().info("Destination oneNote {} exists!", oneNoteRow.getType());

            if (Objects.equals(oneNoteRow.getId(), this.oneNoteRow.getId())) {
                // Address of the existing destination item, used only by the removal below.
                final String path = String.join("/", basePath, OutlookUtil.getOneNotePath(oneNoteRow.getType()), oneNote.getId());
                switch (overwriteBehaviour) {
                    case SKIP:
                        getSessionFactory().info("Skip oneNote {}!", oneNoteRow.getType());
                        return oneNote.getId();
                    case OVERWRITE:
                        // Notebooks are never removed; OVERWRITE on a notebook falls straight
                        // through to the rename case.
                        if (!Objects.equals(oneNoteRow.getType(), OneNoteType.NOTEBOOKS)) {
                            try {
                                getSessionFactory().info("Remove oneNote {}!", oneNoteRow.getType());
                                GateCriteria criteria = Office365Util.createCriteriaV1(path);
                                getSessionFactory().getGateFactory().getOneNoteGate().remove(criteria);
                                break;
                            } catch (CommonException ex) {
                                // A FORBIDDEN removal falls through to rename instead of failing;
                                // any other error ends the run.
                                if (Objects.equals(ExceptionCode.FORBIDDEN, ex.getCode())) {
                                    getSessionFactory().info("Unable to delete oneNote {}, go to rename", oneNoteRow.getType());
                                } else {
                                    throw ex;
                                }
                            }
                        }
                    //to rename
                    case RENAME:
                        // The rename mutates the row, so the create request and the page title
                        // built from it later carry the new name.
                        String newDisplayName = Office365Util.rename(
                                oneNoteRow.getDisplayName(),
                                OutlookUtil.getMaxOneNoteNameLength(oneNoteRow.getType()));
                        // Colons are swapped for hyphens in the generated name, so "a:b" becomes
                        // "a-b".
                        newDisplayName = newDisplayName.replace(":", "-");

                        getSessionFactory().info(
                                "Rename oneNote {} \"{}\" => \"{}\"!",
                                oneNoteRow.getType(),
                                oneNoteRow.getDisplayName(),
                                newDisplayName);
                        oneNoteRow.setDisplayName(newDisplayName);
                }
            } else {
                getSessionFactory().info("Use an existing OneNote {} \"{}\"!", oneNoteRow.getType(), oneNote.getDisplayName());
                return oneNote.getId();
            }
        } else {
            getSessionFactory().info("Destination oneNote {} NOT exists!", oneNoteRow.getType());
        }

        OneNote createdOneNote = createOneNote(createPath, oneNoteRow);
        // Counted per OneNote type, and only when an item is actually created; reused or skipped
        // items return earlier.
        OutlookUtil.getOneNoteDetailedInfo(getSessionFactory(), oneNoteRow.getType()).getProcessedCount().incrementAndGet();

        RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        // Only an in-place overwrite of the chosen item repoints its stored backup rows at the new
        // item. This keeps later backups matching the recreated object.
        if (recoveryType == RecoveryType.ORIGINAL && overwriteBehaviour == OverwriteBehaviour.OVERWRITE
                && Objects.equals(oneNoteRow.getId(), this.oneNoteRow.getId())) {
            updateOneNoteBackupInfo(createdOneNote);
        }
        return createdOneNote.getId();
    }

    /**
     * Returns the first listed item whose converted display name equals the row's name, or null.
     * Pages select their title and other types their displayName. For notebooks only, a miss also
     * searches the sectionGroups collection once; the false flag stops further recursion.
     */
    private OneNote findByName(String path, OneNoteRow oneNoteRow, boolean recursive) {
        GateCriteria criteria = Office365Util.createCriteriaV1(path, oneNoteLimit);
        if (Objects.equals(oneNoteRow.getType(), OneNoteType.PAGES)) {
            criteria.setParam("$select", "id,title");
        } else {
            criteria.setParam("$select", "id,displayName");
        }
        IteratorGate<OneNote> iteratorGate = getSessionFactory().getGateFactory().getOneNoteGate().bind(criteria);
        // The gate iterator yields lists of up to oneNoteLimit items until the listing is
        // exhausted.
        while (iteratorGate.hasNext()) {
            List<OneNote> existOneNotes = iteratorGate.next();

            for (OneNote existOneNote : existOneNotes) {
                OneNoteRow existOneNoteRow = ApplicationContextProvider.getConversionService().convert(existOneNote, OneNoteRow.class);
                if (Objects.equals(oneNoteRow.getDisplayName(), existOneNoteRow.getDisplayName())) {
                    return existOneNote;
                }
            }
        }
        if (Objects.equals(oneNoteRow.getType(), OneNoteType.NOTEBOOKS) && recursive) {
            getSessionFactory().info("Try to find notebook name in \"SectionGroup\"");
            String sectionGroup = String.join("/", basePath, "sectionGroups");
            return findByName(sectionGroup, oneNoteRow, false);
        }
        return null;
    }

    /**
     * Builds a row from the created item and keeps the original group and parent. It then rewrites
     * every stored row sharing the original external id, so those rows point at the new item and
     * get a checksum computed from it.
     */
    private void updateOneNoteBackupInfo(OneNote createdOneNote) {
        OneNoteRow createdOneNoteRow = ApplicationContextProvider.getConversionService().convert(createdOneNote, OneNoteRow.class);
        createdOneNoteRow.setGroupId(oneNoteRow.getGroupId());
        createdOneNoteRow.setParentId(oneNoteRow.getParentId());

        OneNoteRow oneNoteFilter = new OneNoteRow();
        oneNoteFilter.setExternalId(oneNoteRow.getExternalId());
        final List<OneNoteRow> oneNoteRows = getSessionFactory().getDaoFactory().getOneNoteDao().getRows(
                oneNoteFilter,
                DaoCriteria.newBuilder().setOutColumns(RowUtils.buildColumns(OneNoteRow.class, 0)));
        for (OneNoteRow row : oneNoteRows) {
            row.setUserId(createdOneNoteRow.getUserId());
            row.setModified(createdOneNoteRow.getModified());
            row.setParentId(createdOneNoteRow.getParentId());
            row.setExternalId(createdOneNoteRow.getExternalId());
            row.setDisplayName(createdOneNoteRow.getDisplayName());
            // The checksum is computed over the created row with the column indexes that
            // BackupOneNoteHandler uses, so a later backup compares like with like.
            row.setChecksum(RowUtils.checksum(createdOneNoteRow, BackupOneNoteHandler.ONE_NOTE_CHECKSUM_INDEXES));

            // Only the listed columns are written, and each row is matched by the column at index
            // 0, so one call updates one stored row.
            getSessionFactory().getDaoFactory().getOneNoteDao().update(row,
                    DaoCriteria.newBuilder()
                            .setModifyColumns(RowUtils.buildColumns(OneNoteRow.class, 1, 6, 3, 8, 2, 9))
                            .setFilterColumns(RowUtils.buildColumns(OneNoteRow.class, 0)));
        }
    }

    /**
     * Pages are created from stored HTML with a longer timeout, RestUtil.getTimeoutByAttempt(5),
     * for both connect and read. Notebooks and sections are sent as a JSON object with a
     * one-minute read timeout. After a page exists, each resource stored for the original page id
     * is pushed into the new page's content.
     */
    private OneNote createOneNote(String createPath, OneNoteRow oneNoteRow) {
        GateCriteria criteria = Office365Util.createCriteriaV1(createPath)
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE);
        if (Objects.equals(OneNoteType.PAGES, oneNoteRow.getType())) {
            criteria
                    .setReadTimeout(RestUtil.getTimeoutByAttempt(5))
                    .setConnectTimeout(RestUtil.getTimeoutByAttempt(5))
                    .setHeader("Content-Type", "text/html")
                    .setBody(preparePageContent(oneNoteRow), BodyFormat.BYTE_ARRAY);
        } else {
            OneNote oneNoteRestoreItem = prepareOneNoteItem(oneNoteRow);
            criteria.setBody(oneNoteRestoreItem, BodyFormat.OBJECT);
        }

        OneNote oneNote = getSessionFactory().getGateFactory().getOneNoteGate().create(criteria);
        if (Objects.equals(OneNoteType.PAGES, oneNoteRow.getType())) {
            String contentPath = String.join("/", basePath, "pages", oneNote.getId(), "content");

            OneNoteResourceRow oneNoteResourceFilter = new OneNoteResourceRow();
            // Resources are looked up by the original row id, while the content path uses the id
            // of the newly created page.
            oneNoteResourceFilter.setOneNoteId(oneNoteRow.getId());
            List<OneNoteResourceRow> oneNoteResourceRows = getSessionFactory().getDaoFactory().getOneNoteResourceDao().getRows(oneNoteResourceFilter);
            for (OneNoteResourceRow oneNoteResourceRow : oneNoteResourceRows) {
                getSessionFactory().info("Attempt to recover resource \"{}\"", oneNoteResourceRow.getNode());
                recoverOneNoteResource(contentPath, oneNoteResourceRow);
            }
        }
        return oneNote;
    }

    /**
     * Fetches the new page content with element ids, then replaces each matching paragraph with
     * the stored resource. Non-OK responses wait a minute each; a counter shared with the
     * INVALID_CONTENT retries throws on the 22nd failed response. A payload too large for OneNote
     * is retried once as plain markup through recoverResourceAsIs.
     */
    private void recoverOneNoteResource(String contentPath, OneNoteResourceRow oneNoteResourceRow) {
        String resourceTag = oneNoteResourceRow.getNode();

        Node node = XmlUtils.parseStringNode(resourceTag);

        int attempts = 0;
        while (true) {
            final ResponseEntity<InputStream> responseEntity = getSessionFactory().getGateFactory()
                    .getOneNoteGate().get(Office365Util.createCriteriaV1(contentPath).setParam("includeIDs", true), new ParameterizedTypeReference<InputStream>() {
                    });
            if (!Objects.equals(responseEntity.getStatusCode(), HttpStatus.OK)) {
                // Trace: the check sees the old value, so failures 1 to 21 see 0 to 20 and only
                // sleep, and failure 22 sees 21 and throws.
                if (attempts++ > 20) {
                    throw CommonException.build("Failed to get page content \"%s\"", contentPath);
                }
                ThreadUtils.sleep(Constants.MILLIS_IN_MINUTE);
            } else {
                final String content = StreamUtils.toString(responseEntity.getBody());
                String id = null;
                try {
                    // Looks for paragraphs whose text is the resource row id. The matched tag is
                    // parsed to take its id attribute, and each match gets its own replace
                    // request.
                    Matcher matcher = Pattern.compile("<p.*>" + oneNoteResourceRow.getId() + "</p>").matcher(content);
                    while (matcher.find()) {
                        Element idElement = (Element) XmlUtils.parseStringNode(matcher.group());
                        id = idElement.getAttribute("id");
                        HttpEntity httpEntity = prepareMultipart(oneNoteResourceRow, node, id);
                        getSessionFactory().getGateFactory().getOneNoteGate().update(
                                Office365Util.createCriteriaV1(contentPath)
                                        .setHeader("Content-Type", String.join(";", "multipart/form-data", "boundary=" + PAGE_CONTENT_BOUNDARY))
                                        .setBody(httpEntity, BodyFormat.MULTIPART));
                        getSessionFactory().getDetailedResources().getProcessedCount().incrementAndGet();
                    }
                } catch (Throwable th) {
                    CommonException ex = CommonException.build(th);
                    // INVALID_CONTENT restarts the outer loop, which fetches the content again and
                    // runs the matching again while the shared counter is under 20.
                    if (Objects.equals(ex.getCode(), ExceptionCode.INVALID_CONTENT) && attempts++ < 20) {
                        continue;
                    }
                    if (Objects.equals(ex.getCode(), ExceptionCode.LARGE_PAYLOAD)) {
                        getSessionFactory().warn("Impossible to recover item. Payload too large");
                        // id holds the target of the last matched paragraph; it stays null when
                        // the failure came before any match, and recoverResourceAsIs then skips.
                        recoverResourceAsIs(contentPath, id, node);
                    } else {
                        throw ex;
                    }
                }
                // Reached after a successful pass or a handled large-payload case, so each
                // resource is attempted through one successful content fetch.
                return;
            }
        }
    }

    /**
     * Replaces the target element with the stored resource tag as-is, sent as a JSON command
     * without any binary part. A missing target id only logs and returns.
     */
    private void recoverResourceAsIs(String contentPath, String id, Node node) {
        if (StringUtils.isEmpty(id)) {
            getSessionFactory().warn("Skip recover resource as is. Id not received");
            return;
        }
        try {
            getSessionFactory().getGateFactory().getOneNoteGate().update(
                    Office365Util.createCriteriaV1(contentPath)
                            .setHeader("Content-Type", "application/json")
                            .setBody(getCommands(id, XmlUtils.nodeToString(node)), BodyFormat.JSON));
        } catch (Throwable th) {
            throw CommonException.newBuilder()
                    .setMessage("Failed to recover OneNote resource as is")
                    .setCause(th)
                    .build();
        }

    }

    /**
     * The multipart body has two parts: a "Commands" JSON part whose replacement markup points at
     * "name:" plus the resource id, and a binary part named by that same id. This shared name
     * links the markup to the uploaded bytes.
     */
    private HttpEntity prepareMultipart(OneNoteResourceRow oneNoteResourceRow, Node node, String id) {
        Map<String, String> attributes = XmlUtils.getNodeAttrs(node);
        MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
        multipartBuilder.setBoundary(PAGE_CONTENT_BOUNDARY);

        final String template = prepareTemplate(node.getNodeName(), "name:" + oneNoteResourceRow.getId(), attributes);
        getSessionFactory().info("Part template: '{}'", template);
        multipartBuilder.addPart(FormBodyPartBuilder.create()
                .setBody(new StringBody(getCommands(id, template), ContentType.APPLICATION_JSON))
                .setName("Commands")
                .build());

        byte[] bytes = getSessionFactory().getDaoFactory().getFileDao().readFull(oneNoteResourceRow, pointRow, BlobPrefix.OFFICE365_ONE_RESOURCE);
        // The content type comes from the "type" attribute and falls back to "data-src-type".
        String resourceContentType = attributes.get("type");
        if (StringUtils.isEmpty(resourceContentType)) {
            resourceContentType = attributes.get("data-src-type");
        }
        String fileName = attributes.get("data-attachment");
        // Without a "data-attachment" name, a generated UUID-based file name is used.
        if (StringUtils.isEmpty(fileName)) {
            fileName = StringUtils.glueUuid();
        }
        multipartBuilder.addPart(FormBodyPartBuilder.create()
                .setBody(new ByteArrayBody(bytes, ContentType.parse(resourceContentType), fileName))
                .setName(oneNoteResourceRow.getId())
                .build());
        return multipartBuilder.build();
    }

    /**
     * Recreates an element with the stored tag name. img gets the part reference in src and object
     * gets it in data. Every other stored attribute is copied except those in SKIP_ATTRIBUTES.
     * Example: an img with src "x" and width "10", given "name:r1", comes out as an img with src
     * "name:r1" and width "10".
     */
    private String prepareTemplate(String nodeName, String id, Map<String, String> attributes) {
        Element el = XmlUtils.createElement(nodeName);

        if (Objects.equals("img", nodeName)) {
            el.setAttribute("src", id);
        } else if (Objects.equals("object", nodeName)) {
            el.setAttribute("data", id);
        }
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (SKIP_ATTRIBUTES.contains(entry.getKey())) {
                continue;
            }
            el.setAttribute(entry.getKey(), entry.getValue());
        }
        return XmlUtils.nodeToString(el);
    }

    /**
     * Serializes a one-element JSON array of a single replace command, with keys action, content
     * and target. The HashMap leaves the key order unfixed.
     */
    private String getCommands(String id, String content) {
        Map<String, String> request = new HashMap<>();
        request.put("action", "replace");
        request.put("content", content);
        request.put("target", id);
        try {
            return ApplicationContextProvider.getObjectMapper().writeValueAsString(Collections.singleton(request));
        } catch (JsonProcessingException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * Reads the stored page HTML and puts the row's current display name, which may already be
     * renamed, into the first single-line title, so "<title>Old</title>" becomes
     * "<title>New</title>". Pages without a matching title are sent unchanged.
     */
    private byte[] preparePageContent(OneNoteRow oneNoteRow) {
        byte[] bytes = getSessionFactory().getDaoFactory().getFileDao().readFull(oneNoteRow, pointRow, BlobPrefix.OFFICE365_ONE_NOTE_CONTENT);
        // Decoded as UTF-8 and re-encoded as UTF-8 below.
        String content = new String(bytes, StandardCharsets.UTF_8);

        Matcher matcher = TITLE_PATTERN.matcher(content);
        if (matcher.find()) {
            // The name is passed through Office365Util.rename with an empty second argument and
            // the type's maximum name length.
            String correctDisplayName = Office365Util.rename(oneNoteRow.getDisplayName(), "", OutlookUtil.getMaxOneNoteNameLength(oneNoteRow.getType()));

            content = content.substring(0, matcher.start(1)) + correctDisplayName + content.substring(matcher.end(1));
        }
        return content.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads the stored JSON item, sets its name, and nulls the timestamps, authors, links, self
     * and default fields before sending it as the create body. Only notebooks and sections are
     * accepted, and createOneNote never routes pages here.
     */
    private OneNote prepareOneNoteItem(OneNoteRow oneNoteRow) {
        OneNote oneNote = getSessionFactory().getDaoFactory().getFileDao().read(oneNoteRow, pointRow, OneNote.class, true, BlobPrefix.OFFICE365_ONE_NOTE);

        String correctDisplayName = Office365Util.rename(
                oneNoteRow.getDisplayName(),
                "",
                OutlookUtil.getMaxOneNoteNameLength(oneNoteRow.getType()));
        oneNote.setDisplayName(correctDisplayName);
        oneNote.setLastModifiedDateTime(null);
        oneNote.setCreatedDateTime(null);
        oneNote.setLastModifiedBy(null);
        oneNote.setCreatedBy(null);
        oneNote.setPagesUrl(null);
        oneNote.setDefault(null);
        oneNote.setLinks(null);
        oneNote.setSelf(null);

        // Notebooks also drop their collection URLs, user role and shared flag, and sections drop
        // their parent notebook; any other type throws unsupported.
        switch (oneNoteRow.getType()) {
            case NOTEBOOKS:
                oneNote.setSectionGroupsUrl(null);
                oneNote.setSectionsUrl(null);
                oneNote.setUserRole(null);
                oneNote.setShared(null);
                break;
            case SECTIONS:
                oneNote.setParentNotebook(null);
                break;
            default:
                throw CommonException.unsupported(oneNoteRow.getType());
        }
        return oneNote;
    }
}
