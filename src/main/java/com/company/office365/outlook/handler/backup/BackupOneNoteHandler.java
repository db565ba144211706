/*
 * Backs up the OneNote notebooks, sections and pages of every owner row that `dao` yields for a
 * backup point, plus each page's HTML content and the images and objects embedded in it.
 * `voidHandle` opens the four detailed counters, runs `backupItems` through
 * `TransactionalProvider.wrap`, then closes the counters. `backupItems` pages through the owner
 * rows and starts `backupOneNotes` at notebook level for each active owner. `backupOneNotes`
 * fetches one level from the OneNote gate, converts the items to checksummed rows, drops unchanged
 * items on incremental points, saves rows and blobs, and recurses into the next level. Once every
 * owner is done, `writeRemainingAsDeleted` records deletions through a callback that also removes
 * blobs in stream repositories.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.OneNoteType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.outlook.dao.OneNoteDao;
import com.company.office365.outlook.dao.model.OneNoteResourceRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.OneNote;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.StreamUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.w3c.dom.Node;

import static com.company.core.ApplicationContextProvider.getBean;
import static com.company.core.dao.model.data.OneNoteType.NOTEBOOKS;
import static com.company.core.dao.model.data.OneNoteType.PAGES;
import static com.company.core.dao.model.data.OneNoteType.SECTIONS;
import static com.company.core.jdbc.TransactionalProvider.wrap;
import static com.company.core.util.BackupUtil.isSyntheticType;
import static com.company.core.util.RepositoryUtil.preparePreviousBackups;
import static com.company.core.util.RestUtil.getTimeoutByAttempt;
import static com.company.office365.outlook.util.OutlookUtil.getChildOneNoteType;
import static com.company.office365.outlook.util.OutlookUtil.getOneNoteDetailedInfo;
import static com.company.office365.outlook.util.OutlookUtil.writeRemainingAsDeleted;
import static com.company.office365.util.Office365Util.createCriteriaBeta;
import static com.company.office365.util.Office365Util.createCriteriaV1;
import static com.company.product.data.BlobPrefix.OFFICE365_ONE_NOTE;
import static com.company.product.data.BlobPrefix.OFFICE365_ONE_NOTE_CONTENT;
import static com.company.product.data.BlobPrefix.OFFICE365_ONE_RESOURCE;
import static com.company.product.exception.CommonException.unsupported;
import static com.company.product.util.ByteUtils.bytes;
import static com.company.product.util.RowUtils.checksum;
import static com.company.product.util.RowUtils.contains;
import static com.company.product.util.StringUtils.isEmpty;
import static com.company.product.util.StringUtils.notEmpty;
import static com.company.product.util.XmlUtils.getNodeAttrs;
import static com.company.product.util.XmlUtils.parseStringNode;
import static java.util.Objects.nonNull;

public class BackupOneNoteHandler<S extends OutlookSessionFactory<?, ?>, R extends Row> extends AbstractVoidHandler<S> {
  /**
   * Column indexes of `OneNoteRow` passed to `checksum` in `convertOneNotes`. Changing them
   * changes every new checksum, so the index-9 comparison against earlier points would stop
   * matching and unchanged items would be saved again as MODIFY.
   */
  public static final int[] ONE_NOTE_CHECKSUM_INDEXES = new int[]{2, 1, 8, 3, 5, 6};

  /**
   * The backup point being written. Its id is stamped on every saved row, and its type decides
   * whether the incremental comparison runs.
   */
  private final PointRow pointRow;
  /**
   * Source of the owner rows. An owner is treated as a user when the row is a `UserRow`, and as a
   * group otherwise.
   */
  private final IncrementalBackupDao<R> dao;
  /**
   * First segment of every gate path that `getPath` builds; it also labels log lines.
   */
  private final String basePath;
  /**
   * Column index in an owner row; owners whose value there equals `Status.DELETE` are skipped.
   */
  private final int statusIndex;
  /**
   * Column index of the owner id. It is stored as userId or groupId on each converted row and is
   * matched against saved notebooks at the top level.
   */
  private final int idIndex;
  /**
   * Column index of the owner's external id, used as the second segment of each gate path.
   */
  private final int externalIdIndex;

  public BackupOneNoteHandler(PointRow pointRow, String basePath, int statusIndex, int idIndex, int externalIdIndex,
                              IncrementalBackupDao<R> dao) {
    this.pointRow = pointRow;
    this.dao = dao;
    this.basePath = basePath;
    this.statusIndex = statusIndex;
    this.idIndex = idIndex;
    this.externalIdIndex = externalIdIndex;
  }

  @Override
  protected void voidHandle() {
    // Counters start from notebooks down to resources and finish in the reverse order, so each
    // enclosing level's span covers its children.
    getSessionFactory().getDetailedNotebooks().started();
    getSessionFactory().getDetailedSections().started();
    getSessionFactory().getDetailedPages().started();
    getSessionFactory().getDetailedResources().started();

    wrap((Runnable) this::backupItems, getSessionFactory());

    getSessionFactory().getDetailedResources().finished();
    getSessionFactory().getDetailedPages().finished();
    getSessionFactory().getDetailedSections().finished();
    getSessionFactory().getDetailedNotebooks().finished();
  }

  private void backupItems() {
    preparePreviousBackups(getSessionFactory(), pointRow, getSessionFactory().getDaoFactory().getOneNoteDao());

    // Offset paging with 100 rows per page. The offset is advanced before the rows are processed
    // (0, 100, 200, ...), and the loop stops at the first empty page.
    DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
        .setOffset(0)
        .setLimit(100);

    List<R> rows;
    do {
      rows = dao.getRecursiveFull(pointRow, daoCriteriaBuilder.build());
      getSessionFactory().debug("Received {} {} rows", rows.size(), basePath);
      daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
      for (R row : rows) {
        if (Objects.equals(row.getGenericColumnValue(statusIndex), Status.DELETE)) {
          getSessionFactory().info("Skip deleted {} row: \"{}\"", basePath, row);
          continue;
        }
        // Each active owner starts at the top level with no parent row.
        backupOneNotes(row, null, NOTEBOOKS);
      }
    } while (!rows.isEmpty());

    // The callback fills in each row handed over by `writeRemainingAsDeleted`. In a stream
    // repository it first removes the files tied to that row: for a page, every resource file and
    // the content file; then the item blob for every type.
    writeRemainingAsDeleted(getSessionFactory(), pointRow, getSessionFactory().getDaoFactory().getOneNoteDao(), 0, oneNoteRow -> {
      RepositoryProvider repositoryProvider = getBean(RepositoryProvider.class);

      if (repositoryProvider.isStream(getSessionFactory())) {
        if (Objects.equals(oneNoteRow.getType(), PAGES)) {
          OneNoteResourceRow resourceFilter = new OneNoteResourceRow();
          resourceFilter.setOneNoteId(oneNoteRow.getId());
          List<OneNoteResourceRow> resourceRows = getSessionFactory().getDaoFactory().getOneNoteResourceDao()
              .getRows(resourceFilter);
          for (OneNoteResourceRow resourceRow : resourceRows) {
            getSessionFactory().getPipeProvider().fileRemoved(getSessionFactory().getDaoFactory().getFileDao()
                .getFile(resourceRow, pointRow, OFFICE365_ONE_RESOURCE));
          }
          getSessionFactory().getPipeProvider().fileRemoved(getSessionFactory().getDaoFactory().getFileDao()
              .getFile(oneNoteRow, pointRow, OFFICE365_ONE_NOTE_CONTENT));
        }
        File blobFile = getSessionFactory().getDaoFactory().getFileDao()
            .getFile(oneNoteRow, pointRow, OFFICE365_ONE_NOTE);
        getSessionFactory().getPipeProvider().fileRemoved(blobFile);
      }

      // A fresh id and the current point id make the DELETE record belong to this point.
      oneNoteRow.generateId(getSessionFactory());
      oneNoteRow.setPointId(pointRow.getId());
      oneNoteRow.setStatus(Status.DELETE);
    }, "one notes");
  }

  /**
   * Recursive walk for one owner. It fetches the items of `type` under `parentOneNoteRow` (null at
   * notebook level), saves them, then re-reads the point's rows and descends into each matching
   * row. Pages are leaves.
   */
  private void backupOneNotes(R row, OneNoteRow parentOneNoteRow, OneNoteType type) {
    OneNoteDao oneNoteDao = getSessionFactory().getDaoFactory().getOneNoteDao();

    String path = getPath(row, parentOneNoteRow, type);

    // Beta endpoint with pages of 100 items and the timeouts used for a second attempt.
    GateCriteria criteria = createCriteriaBeta(path, 100)
        .setConnectTimeout(getTimeoutByAttempt(2))
        .setReadTimeout(getTimeoutByAttempt(2));

    IteratorGate<OneNote> iteratorGate = getSessionFactory().getGateFactory()
        .getOneNoteGate()
        .bind(criteria);
    // Each `next()` returns one page. `ITEM_NOT_FOUND` becomes an empty page, so a vanished parent
    // is skipped instead of failing the backup; any other exception code propagates.
    while (iteratorGate.hasNext()) {
      List<OneNote> oneNotes;
      try {
        oneNotes = iteratorGate.next();
      } catch (CommonException ex) {
        if (!Objects.equals(ex.getCode(), ExceptionCode.ITEM_NOT_FOUND)) {
          throw ex;
        }
        oneNotes = new ArrayList<>();
      }

      if (oneNotes.isEmpty()) {
        continue;
      }

      // The sections path carries no notebook id, so the gate returns all of the owner's sections.
      // Only those whose parent notebook's id equals the current notebook row's external id are
      // kept; sections without a parent notebook are dropped.
      if (Objects.equals(SECTIONS, type)) {
        oneNotes.removeIf(n -> n.getParentNotebook() == null
                               || !Objects.equals(n.getParentNotebook().getId(), parentOneNoteRow.getExternalId()));

        if (oneNotes.isEmpty()) {
          continue;
        }
      }

      // Rows get new ids, ACTIVE status and checksums here, before any comparison with earlier
      // points.
      List<OneNoteWrapper> oneNoteWrappers = convertOneNotes(getSessionFactory(), pointRow, row, oneNotes,
          parentOneNoteRow, type);

      // Only incremental points compare with the last savepoint; other points save every fetched
      // item as ACTIVE.
      if (pointRow.getType() == BackupType.INCREMENTAL) {
        // get previously saved rows by external ids
        List<OneNoteRow> existRows = oneNoteDao.getTempLastSavepoint(oneNoteWrappers.stream()
            .map(OneNoteWrapper::getOneNoteRow)
            .map(OneNoteRow::getExternalId)
            .collect(Collectors.toList()));

        getSessionFactory().info("Found \"{}\" {} oneNotes!", existRows.size(), type);

        // Rows already marked deleted in the last savepoint are ignored, so an item that reappears
        // fails the external-id match below and is saved as ACTIVE, not MODIFY.
        existRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));

        getSessionFactory().info("Filtered result \"{}\" {} oneNotes!", existRows.size(), type);

        RepositoryProvider repositoryProvider = getBean(RepositoryProvider.class);
        // In a stream repository, an unchanged item is counted as processed by its type and
        // removed from the list so it is not saved. For synthetic backups its blob is first
        // reported as unchanged to the pipe, and for a page so are its content file and every
        // resource file.
        if (repositoryProvider.isStream(getSessionFactory())) {
          // note: use iterator to avoid java.util.ConcurrentModificationException
          for (Iterator<OneNoteWrapper> iterator = oneNoteWrappers.iterator(); iterator.hasNext(); ) {
            OneNoteWrapper wrapper = iterator.next();

            if (contains(existRows, wrapper.getOneNoteRow(), new int[]{9}/*same external id and checksum*/)) {
              switch (wrapper.getOneNoteRow().getType()) {
                case NOTEBOOKS:
                  getSessionFactory().getDetailedNotebooks().getProcessedCount().incrementAndGet();
                  break;
                case SECTIONS:
                  getSessionFactory().getDetailedSections().getProcessedCount().incrementAndGet();
                  break;
                case PAGES:
                  getSessionFactory().getDetailedPages().getProcessedCount().incrementAndGet();
                  break;
                default:
                  break;
              }

              if (isSyntheticType(getSessionFactory())) {
                getSessionFactory().getPipeProvider()
                    .fileNotChanged(wrapper.getOneNoteRow(), pointRow, OFFICE365_ONE_NOTE);

                if (Objects.equals(OneNoteType.PAGES, wrapper.getOneNoteRow().getType())) {
                  getSessionFactory().getPipeProvider()
                      .fileNotChanged(wrapper.getOneNoteRow(), pointRow, OFFICE365_ONE_NOTE_CONTENT);

                  OneNoteResourceRow oneNoteResourceFilter = new OneNoteResourceRow();
                  // Resources are linked through the earlier row's id, so the filter uses the id
                  // of the existing row with the same external id, not the newly generated one.
                  oneNoteResourceFilter.setOneNoteId(existRows.stream()
                      .filter(n -> Objects.equals(n.getExternalId(), wrapper.getOneNoteRow().getExternalId()))
                      .findFirst().get().getId());
                  List<OneNoteResourceRow> oneNoteResourceRows = getSessionFactory().getDaoFactory()
                      .getOneNoteResourceDao().getRows(oneNoteResourceFilter);
                  for (OneNoteResourceRow oneNoteResourceRow : oneNoteResourceRows) {
                    getSessionFactory().getPipeProvider()
                        .fileNotChanged(oneNoteResourceRow, pointRow, OFFICE365_ONE_RESOURCE);
                    getSessionFactory().getDetailedResources().getProcessedCount().incrementAndGet();
                  }
                }
              }

              iterator.remove();
            }
          }
        } else if (repositoryProvider.isSaaS(getSessionFactory())) {
          // SaaS repositories drop unchanged items without pipe notifications or per-item counter
          // updates.
          oneNoteWrappers.removeIf(n -> contains(existRows, n.getOneNoteRow(), new int[]{9}));
        } else {
          throw unsupported("type of repo. Expected SaaS or Stream.");
        }

        getSessionFactory().info("Different checksum \"{}\" {} oneNotes!", oneNoteWrappers.size(), type);

        // Items still listed here either have a new checksum or are new. Those whose external id
        // exists in the savepoint become MODIFY; the rest stay ACTIVE.
        oneNoteWrappers.forEach(n -> {
          if (contains(existRows, n.getOneNoteRow(), new int[]{1/*same external id (regardless checksum)*/})) {
            n.getOneNoteRow().setStatus(Status.MODIFY);
          }
        });

        // Every matched savepoint row is deleted from the temp savepoint, whether its item was
        // dropped as unchanged or marked MODIFY.
        oneNoteDao.deleteTempLastSavepoint(existRows.stream()
            .map(OneNoteRow::getId)
            .collect(Collectors.toList()));
      }

      getSessionFactory().info("Save \"{}\" {} oneNotes!", oneNoteWrappers.size(), type);
      // Rows are saved as a batch before their blobs, content and resources are written below.
      getSessionFactory().getDaoFactory()
          .getOneNoteDao()
          .saveTotal(oneNoteWrappers.stream()
              .map(OneNoteWrapper::getOneNoteRow)
              .collect(Collectors.toList()));

      // Each saved item stores its serialized blob. For pages, the HTML is also fetched from the
      // v1 `.../pages/{externalId}/content` path, which `getPath` builds when passed a null type.
      for (OneNoteWrapper oneNoteWrapper : oneNoteWrappers) {
        getSessionFactory().getDaoFactory()
            .getFileDao()
            .save(oneNoteWrapper.getBlob(), pointRow, oneNoteWrapper.getOneNoteRow(), OFFICE365_ONE_NOTE);

        if (Objects.equals(PAGES, type)) {
          String oneNotePageContentPath = getPath(row, oneNoteWrapper.getOneNoteRow(), null);
          ResponseEntity<InputStream> responseEntity = getSessionFactory().getGateFactory().getOneNoteGate()
              .get(createCriteriaV1(oneNotePageContentPath), new ParameterizedTypeReference<InputStream>() {
              });

          if (Objects.equals(responseEntity.getStatusCode(), HttpStatus.OK)) {
            String content = StreamUtils.toString(responseEntity.getBody());

            // Embedded resources are downloaded and their tags replaced before saving, so the
            // stored HTML refers to resource row ids instead of remote URLs.
            content = saveResources(content, oneNoteWrapper.getOneNoteRow());

            getSessionFactory().getDaoFactory()
                .getFileDao()
                .save(content.getBytes(StandardCharsets.UTF_8), pointRow, oneNoteWrapper.getOneNoteRow(),
                    OFFICE365_ONE_NOTE_CONTENT);
          } else {
            // On any non-OK status an empty content file is still saved, so each saved page has a
            // content blob.
            getSessionFactory().warn("Skipped content for OneNote page: \"{}\", reason: response status={}",
                oneNotePageContentPath, responseEntity.getStatusCode());
            getSessionFactory().getDaoFactory()
                .getFileDao()
                .save("".getBytes(StandardCharsets.UTF_8), pointRow, oneNoteWrapper.getOneNoteRow(), OFFICE365_ONE_NOTE_CONTENT);
          }
        }
      }

      // Discovered is raised here only for pages. Processed counts the fetched items left after
      // section filtering, and saved counts only the items actually written.
      DetailedInfo detailedInfo = getOneNoteDetailedInfo(getSessionFactory(), type);
      if (Objects.equals(PAGES, type)) {
        detailedInfo.getDiscoveredCount().addAndGet(oneNotes.size());
      }
      detailedInfo.getProcessedCount().addAndGet(oneNotes.size());
      detailedInfo.getSavedCount().addAndGet(oneNoteWrappers.size());
    }

    // Pages have no children, so the recursion stops here.
    if (Objects.equals(PAGES, type)) {
      return;
    }

    // All rows of the point are re-read, including those just saved. Recursion continues for rows
    // of the current type, under a parent only for rows whose parentId is that parent's id, and at
    // notebook level only for the rows of this owner.
    DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
        .setOffset(0)
        .setLimit(100);

    List<OneNoteRow> oneNoteRows;
    do {
      oneNoteRows = getSessionFactory().getDaoFactory().getOneNoteDao()
          .getRecursiveFull(pointRow, daoCriteriaBuilder.build());
      getSessionFactory().debug("Received {} {} rows", oneNoteRows.size(), basePath);
      daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
      for (OneNoteRow oneNoteRow : oneNoteRows) {
        if (Objects.equals(oneNoteRow.getStatus(), Status.DELETE)) {
          getSessionFactory().info("Skip deleted one-note row: \"{}\"", oneNoteRow);
          continue;
        }

        if (Objects.equals(oneNoteRow.getType(), type)) {
          if (Objects.nonNull(parentOneNoteRow) && !(Objects.equals(parentOneNoteRow.getId(), oneNoteRow.getParentId()))) {
            continue;
          }
          if (Objects.isNull(parentOneNoteRow) && !Objects.equals(
              row instanceof UserRow ? oneNoteRow.getUserId() : oneNoteRow.getGroupId(),
              row.getGenericColumnValue(idIndex))) {
            continue;
          }

          // The re-read row becomes the parent. `convertOneNotes` stored its id as the children's
          // parentId, which is what the parent filter above compares.
          backupOneNotes(row, oneNoteRow, OutlookUtil.getChildOneNoteType(type));
        }
      }
    } while (!oneNoteRows.isEmpty());
  }

  /**
   * Joins path segments with "/". With basePath B and owner external id X: NOTEBOOKS gives
   * "B/X/onenote/notebooks" and SECTIONS gives "B/X/onenote/sections", both ignoring the parent.
   * PAGES under a section with external id S gives "B/X/onenote/sections/S/pages". Any other type,
   * including null, gives "B/X/onenote/pages/P/content" for a parent with external id P. Those
   * last two cases need a non-null parent.
   */
  private String getPath(R row, OneNoteRow parentOneNoteRow, OneNoteType type) {
    List<String> paths = new ArrayList<>();
    paths.add(basePath);
    paths.add((String) row.getGenericColumnValue(externalIdIndex));
    paths.add("onenote");
    if (Objects.equals(type, OneNoteType.NOTEBOOKS)) {
      paths.add("notebooks");
    } else if (Objects.equals(type, OneNoteType.SECTIONS)) {
      paths.add("sections");
    } else if (Objects.equals(type, OneNoteType.PAGES)) {
      paths.add("sections");
      paths.add(parentOneNoteRow.getExternalId());
      paths.add("pages");
    } else {
      paths.add("pages");
      paths.add(parentOneNoteRow.getExternalId());
      paths.add("content");
    }

    return String.join("/", paths);
  }

  /**
   * Returns the page HTML with each successfully downloaded resource tag replaced by a paragraph
   * holding the new resource row id. Tags that fail to parse, carry no URL, or return a non-OK
   * status stay unchanged.
   */
  private String saveResources(String content, OneNoteRow oneNoteRow) {
    // Matches an opening `img` or `object` tag up to its first '>'. The matcher scans the original
    // string, and reassigning `content` below does not disturb its positions.
    Matcher matcher = Pattern.compile("<(img|object)[^>]*(/>|>)").matcher(content);

    while (matcher.find()) {
      getSessionFactory().isAborted();

      String resourceTag = matcher.group();
      Node node;
      try {
        node = parseStringNode(resourceTag);
      } catch (CommonException ex) {
        CommonException.ignore(ex);
        getSessionFactory().info("Skip parse one note tag resource: {}", resourceTag);
        continue;
      }

      Map<String, String> attributes = getNodeAttrs(node);

      // The `data` attribute is used first; `data-fullres-src` is the fallback when it is absent
      // or empty.
      String url = attributes.get("data");
      if (isEmpty(url)) {
        url = attributes.get("data-fullres-src");
      }

      if (isEmpty(url)) {
        getSessionFactory().warn("Skip one note resource {}", resourceTag);
        continue;
      }

      getSessionFactory().getDetailedResources().getDiscoveredCount().incrementAndGet();

      ResponseEntity<InputStream> responseEntity = getSessionFactory()
          .getGateFactory()
          .getOneNoteResourceGate()
          .get(GateCriteria.create(url), new ParameterizedTypeReference<InputStream>() {
          });

      // Processed rises for every request regardless of status; saved rises only on OK.
      getSessionFactory().getDetailedResources().getProcessedCount().incrementAndGet();

      if (Objects.equals(responseEntity.getStatusCode(), HttpStatus.OK)) {
        OneNoteResourceRow oneNoteResourceRow = new OneNoteResourceRow();
        // The id is generated first because the placeholder written into the content uses it.
        oneNoteResourceRow.generateId(getSessionFactory());
        oneNoteResourceRow.setOneNoteId(oneNoteRow.getId());
        oneNoteResourceRow.setNode(resourceTag);

        long size = getSessionFactory().getDaoFactory()
            .getFileDao()
            .save(responseEntity.getBody(), pointRow, oneNoteResourceRow, OFFICE365_ONE_RESOURCE);

        // The byte count returned by the file save is set on the row before the row itself is
        // saved.
        oneNoteResourceRow.setSize(size);
        // `String.replace` swaps every identical occurrence of this tag text in the content.
        content = content.replace(resourceTag, "<p>" + oneNoteResourceRow.getId() + "</p>");

        getSessionFactory().getDaoFactory().getOneNoteResourceDao().save(oneNoteResourceRow);

        getSessionFactory().getDetailedResources().getSavedCount().incrementAndGet();
      }
    }

    return content;
  }

  /**
   * Converts fetched items into wrappers holding a row and a serialized blob. The checksum is
   * computed last, after ids, owner, point, status, type and parent are set, since it is taken
   * over the row's columns.
   */
  private List<OneNoteWrapper> convertOneNotes(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, R row,
                                               List<OneNote> oneNotes, OneNoteRow parentOneNoteRow, OneNoteType type) {
    List<OneNoteWrapper> oneNoteWrappers = new ArrayList<>();
    for (OneNote oneNote : oneNotes) {
      sessionFactory.isAborted();

      OneNoteRow oneNoteRow = ApplicationContextProvider.getConversionService().convert(oneNote, OneNoteRow.class);
      // For a section, one item is requested under the section using the child type's path. The
      // first item's parent-section display name replaces the converted name when it is non-empty;
      // a section with no such items keeps its converted name.
      if (OneNoteType.SECTIONS.equals(type)) {
        String path = getPath(row, oneNoteRow, getChildOneNoteType(type));
        GateCriteria criteria = createCriteriaBeta(path, 1)
            .setConnectTimeout(getTimeoutByAttempt(2))
            .setReadTimeout(getTimeoutByAttempt(2));

        List<OneNote> list = sessionFactory.getGateFactory().getOneNoteGate().list(criteria);
        if (!list.isEmpty()) {
          Optional<String> displayNameFromParentSection = list.stream()
              .map(item -> item.getParentSection().getDisplayName()).findFirst();
          displayNameFromParentSection.ifPresent(displayName -> {
            if (notEmpty(displayName)) {
              oneNoteRow.setDisplayName(displayName);
            }
          });
        }
      }

      oneNoteRow.generateId(sessionFactory);
      // Decides whether the owner id is stored as userId or groupId; the recursion later reads the
      // same column back to match notebooks to this owner.
      if (row instanceof UserRow) {
        oneNoteRow.setUserId((String) row.getGenericColumnValue(idIndex));
      } else {
        oneNoteRow.setGroupId((String) row.getGenericColumnValue(idIndex));
      }

      oneNoteRow.setPointId(pointRow.getId());
      oneNoteRow.setStatus(Status.ACTIVE);
      oneNoteRow.setType(type);

      if (nonNull(parentOneNoteRow)) {
        oneNoteRow.setParentId(parentOneNoteRow.getId());
      }
      oneNoteRow.setChecksum(checksum(oneNoteRow, ONE_NOTE_CHECKSUM_INDEXES));

      OneNoteWrapper oneNoteWrapper = new OneNoteWrapper();
      oneNoteWrapper.setOneNoteRow(oneNoteRow);
      byte[] blob = cleanOneNoteAndGetBytes(oneNote);
      oneNoteWrapper.setBlob(blob);
      oneNoteWrappers.add(oneNoteWrapper);
    }

    return oneNoteWrappers;
  }

  /**
   * Clears the id on the given `OneNote` itself before serializing, so the stored blob has no id.
   * It runs after conversion, so the row's external id is already captured.
   */
  private byte[] cleanOneNoteAndGetBytes(OneNote oneNote) {
    oneNote.setId(null);

    return bytes(oneNote);
  }

  /**
   * Pairs a row to be saved with the serialized item stored as its blob.
   */
  static class OneNoteWrapper {
    private byte[] blob;
    private OneNoteRow oneNoteRow;

    public OneNoteWrapper() {
    }

    public byte[] getBlob() {
      return blob;
    }

    public void setBlob(byte[] blob) {
      this.blob = blob;
    }

    public OneNoteRow getOneNoteRow() {
      return oneNoteRow;
    }

    public void setOneNoteRow(OneNoteRow oneNoteRow) {
      this.oneNoteRow = oneNoteRow;
    }
  }
}
