package com.company.office365.outlook.service;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.data.MeasureType;
import com.company.core.data.SessionFactory;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.util.RestUtil;
import com.company.product.util.ArrayUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StreamUtils;
import com.company.product.util.ThrowableUtils;
import com.ctc.wstx.exc.WstxParsingException;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.service.MessageDisposition;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.error.ServiceErrorHandling;
import microsoft.exchange.webservices.data.core.exception.http.EWSHttpException;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.request.HttpWebRequest;
import microsoft.exchange.webservices.data.core.response.CreateAttachmentResponse;
import microsoft.exchange.webservices.data.core.response.FindItemResponse;
import microsoft.exchange.webservices.data.core.response.GetAttachmentResponse;
import microsoft.exchange.webservices.data.core.response.GetItemResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponseCollection;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.Grouping;
import microsoft.exchange.webservices.data.search.ViewBase;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * EWS Service
 */
public class EwsService extends ExchangeService {

  /**
   * Shared across all instances; every wrapped EWS call adds its elapsed time under its own method
   * label.
   */
  private static final Statistic EXEC_STAT = ManagementStatistic
      .createStatistic("EWS-API", StatisticGroup.REST);
  private final SessionFactory<?, ?> sessionFactory;
  /**
   * Instance state read by prepareHttpWebRequest during the call, so one instance must not run
   * wrapped calls concurrently.
   */
  private boolean applySanitizing = false;

  public EwsService(SessionFactory<?, ?> sessionFactory) {
    this.sessionFactory = sessionFactory;
    // Replaces the inherited HTTP client with one built by RestUtil; the cast fails if that
    // factory stops returning a CloseableHttpClient.
    this.httpClient = (CloseableHttpClient) RestUtil.createHttpClient();
  }

  /**
   * Apply sanitizing
   *
   * @param callable   Callable
   * @param measure    Measure
   * @param statLabel  Statistic label
   * @param size       Size
   * @param <T>        Type of result is value returned by callable
   * @return value returned by callable
   * @throws Exception in case of error
   */
  private <T> T applySanitizing(Callable<T> callable, MeasureType measure, String statLabel,
      int size) throws Exception {
    // Outer finally resets sanitizing after success or final failure, so the next call starts with
    // raw responses again.
    try {
      var tryCount = 0;
      while (true) {
        // Timing is per attempt, so each retry is measured and counted in the statistic
        // separately.
        var start = DatetimeUtils.nowMillis();
        try {
          return callable.call();
        } catch (Exception ex) {
          var reason = ThrowableUtils.getReason(ex);
          // Only XML parsing failures are retried, and only while sanitizing is still off; once it
          // is on, a repeat failure is rethrown, which bounds the loop.
          if (reason instanceof WstxParsingException && !applySanitizing) {
            // Retry on XML parsing errors; sanitizing is switched on for the second retry
            applySanitizing = tryCount++ == 1 || sessionFactory.isProfiling();
            continue;
          }
          throw ex;
        } finally {
          sessionFactory.measure(measure).calcInteractionTime(start, size);
          ManagementStatistic.updateStatistic(EXEC_STAT, DatetimeUtils.nowMillis() - start,
              statLabel);
        }
      }
    } finally {
      applySanitizing = false;
    }
  }

  /**
   * Prepare Http web request
   *
   * @return HttpWebRequest
   * @throws ServiceLocalException in case of error
   * @throws URISyntaxException    in case of error
   */
  @Override
  public HttpWebRequest prepareHttpWebRequest() throws ServiceLocalException, URISyntaxException {
    // Sanitizing is skipped while the flag is off, for the RECOVER command, or when the
    // disableSanitizingXml property is set.
    var request = super.prepareHttpWebRequest();
    if (!applySanitizing
        || Objects.equals(this.sessionFactory.getCommand(), PrimaryProtocolExtender.Command.RECOVER)
        || ApplicationContextProvider.getBoolProperty("disableSanitizingXml")) {
      return request;
    }
    // Decorator that delegates everything to the original request and only filters the response
    // body stream.
    return new HttpWebRequest() {

      private InputStream inputStream;

      @Override
      public InputStream getInputStream() throws EWSHttpException, IOException {
        // Keeps the wrapper so close can release it along with the request.
        return inputStream = new SanitizingXml(request.getInputStream());
      }

      @Override
      public InputStream getErrorStream() throws EWSHttpException {
        return request.getErrorStream();
      }

      @Override
      public OutputStream getOutputStream() throws EWSHttpException {
        return request.getOutputStream();
      }

      @Override
      public void close() throws IOException {
        // Closes the underlying request first, then the sanitizing reader over its stream.
        request.close();
        StreamUtils.close(inputStream);
      }

      @Override
      public void prepareConnection() {
        request.prepareConnection();
      }

      @Override
      public Map<String, String> getResponseHeaders() throws EWSHttpException {
        return request.getResponseHeaders();
      }

      @Override
      public String getContentEncoding() throws EWSHttpException {
        return request.getContentEncoding();
      }

      @Override
      public String getResponseContentType() throws EWSHttpException {
        return request.getResponseContentType();
      }

      @Override
      public int getResponseCode() throws EWSHttpException {
        return request.getResponseCode();
      }

      @Override
      public String getResponseText() throws EWSHttpException {
        return request.getResponseText();
      }

      @Override
      public String getResponseHeaderField(String fieldName) throws EWSHttpException {
        return request.getResponseHeaderField(fieldName);
      }

      @Override
      public Map<String, String> getRequestProperty() throws EWSHttpException {
        return request.getRequestProperty();
      }

      @Override
      public int executeRequest() throws EWSHttpException, IOException {
        return request.executeRequest();
      }
    };
  }

  /**
   * Find folder's ids and properties
   *
   * @param parentFolderId Folder id
   * @param searchFilter   Search filters
   * @param view           Folder view
   * @return FindFoldersResults
   * @throws Exception in case of error
   */
  @Override
  public FindFoldersResults findFolders(FolderId parentFolderId, SearchFilter searchFilter,
      FolderView view) throws Exception {
    // The size argument feeds the interaction-time measure; single-target calls pass 1.
    return applySanitizing(() -> super.findFolders(parentFolderId, searchFilter, view),
        MeasureType.EWS_FIND_FOLDERS, "findFolders(FolderId, SearchFilter, FolderView)", 1);
  }

  /**
   * Find all folders and subfolders depth of a folder of any root.
   *
   * @param parentFolderId Parent folder root id
   * @param view           Folder view
   * @return FindFolderResult
   * @throws Exception in case of error
   */
  @Override
  public FindFoldersResults findFolders(FolderId parentFolderId, FolderView view) throws Exception {
    return applySanitizing(() -> super.findFolders(parentFolderId, view),
        MeasureType.EWS_FIND_FOLDERS, "findFolders(FolderId, FolderView)", 1);
  }

  /**
   * Find items in given folders
   *
   * @param parentFolderIds Folder ids
   * @param searchFilter    Search filters
   * @param queryString     Query string
   * @param view            Item view
   * @param groupBy         Group results
   * @param errorHandling   Error handling mode
   * @param <TItem>         Type of objects of Item
   * @return Service response collection
   * @throws Exception in case of error
   */
  @Override
  public <TItem extends Item> ServiceResponseCollection<FindItemResponse<TItem>> findItems(
      Iterable<FolderId> parentFolderIds, SearchFilter searchFilter, String queryString,
      ViewBase view, Grouping groupBy, ServiceErrorHandling errorHandling) throws Exception {
    // Size is the number of folders searched, not the number of items returned.
    return applySanitizing(
        () -> super.findItems(parentFolderIds, searchFilter, queryString, view, groupBy,
            errorHandling), MeasureType.EWS_FIND_ITEMS,
        "findItems(Iterable, SearchFilter, String, ViewBase, Grouping, ServiceErrorHandling)",
        getSize(parentFolderIds));
  }

  /**
   * Create items
   *
   * @param items                 Items
   * @param parentFolderId        Parent folder id
   * @param messageDisposition    Message disposition
   * @param sendInvitationsMode   Send invitations mode
   * @return Service response collection
   * @throws Exception in case of error
   */
  @Override
  public ServiceResponseCollection<ServiceResponse> createItems(Collection<Item> items,
      FolderId parentFolderId, MessageDisposition messageDisposition, SendInvitationsMode sendInvitationsMode)
      throws Exception {
    // Set before the first attempt, so a reply that fails to parse is not retried and a create
    // request is never sent twice.
    applySanitizing = true;
    return applySanitizing(
        () -> super.createItems(items, parentFolderId, messageDisposition, sendInvitationsMode),
        MeasureType.EWS_CREATE_ITEMS,
        "createItems(Items, FolderId, MessageDisposition, SendInvitationsMode)", getSize(items));
  }

  /**
   * Create item
   *
   * @param item                  Item
   * @param parentFolderId        Parent FolderId
   * @param messageDisposition    Message disposition
   * @param sendInvitationsMode   Send invites mode
   * @throws Exception in case of error
   */
  @Override
  public void createItem(Item item, FolderId parentFolderId, MessageDisposition messageDisposition,
      SendInvitationsMode sendInvitationsMode) throws Exception {
    // Wrapped in a Callable that returns null because the inherited method is void.
    // Set before the first attempt, so a reply that fails to parse is not retried and a create
    // request is never sent twice.
    applySanitizing = true;
    applySanitizing(() -> {
      super.createItem(item, parentFolderId, messageDisposition, sendInvitationsMode);
      return null;
    }, MeasureType.EWS_CREATE_ITEM,
        "createItem(Item, FolderId, MessageDisposition, SendInvitationsMode)", 1);
  }

  /**
   * Create item attachments
   *
   * @param parentItemId  Parent item id
   * @param attachments   Item attachments
   * @return Service response collection
   * @throws Exception in case of error
   */
  @Override
  public ServiceResponseCollection<CreateAttachmentResponse> createAttachments(String parentItemId,
      Iterable<Attachment> attachments) throws Exception {
    // Set before the first attempt, so a reply that fails to parse is not retried and a create
    // request is never sent twice.
    applySanitizing = true;
    return applySanitizing(() -> super.createAttachments(parentItemId, attachments),
        MeasureType.EWS_CREATE_ATTACHMENTS, "createAttachments(String, Iterable)",
        getSize(attachments));
  }

  /**
   * Bind to a collection of items. Properties specified by propertySet are loaded.
   *
   * @param items       Items to load
   * @param propertySet Properties to load
   * @return Service response collection
   * @throws Exception in case of error
   */
  @Override
  public ServiceResponseCollection<ServiceResponse> loadPropertiesForItems(Iterable<Item> items,
      PropertySet propertySet) throws Exception {
    return applySanitizing(() -> super.loadPropertiesForItems(items, propertySet),
        MeasureType.EWS_LOAD_ITEM_ALL, "loadPropertiesForItems(Iterable, PropertySet)",
        getSize(items));
  }

  /**
   * Bind to a collection of items. Properties specified by propertySet are loaded.
   *
   * @param items         Items to load
   * @param propertySet   Properties to load
   * @param errorHandling Error handling mode
   * @return Service response collection
   * @throws Exception in case of error
   */
  @Override
  public ServiceResponseCollection<ServiceResponse> internalLoadPropertiesForItems(
      Iterable<Item> items, PropertySet propertySet, ServiceErrorHandling errorHandling)
      throws Exception {
    return applySanitizing(
        () -> super.internalLoadPropertiesForItems(items, propertySet, errorHandling),
        MeasureType.EWS_LOAD_ITEM,
        "internalLoadPropertiesForItems(Items, PropertySet, ServiceErrorHandling)",
        getSize(items));
  }

  /**
   * Binds to multiple items in a single call to EWS. In the case of an error in the request,
   * no exception is thrown. You must examine each response's result to determine if an exception
   * should be thrown. Can be called for an unlimited number item.
   *
   * @param itemIds     Item id's
   * @param propertySet Properties
   * @return Service response collection
   * @throws Exception in case of error
   */
  @Override
  public ServiceResponseCollection<GetItemResponse> bindToItems(Iterable<ItemId> itemIds,
      PropertySet propertySet) throws Exception {
    return applySanitizing(() -> super.bindToItems(itemIds, propertySet), MeasureType.EWS_BIND,
        "bindToItems(Iterable, PropertySet)", getSize(itemIds));
  }

  /**
   * Binds to an existing item and loads a set of properties defined by the propertySet
   *
   * @param itemId      Item id
   * @param propertySet Properties
   * @return Item
   * @throws Exception in case of error
   */
  @Override
  public Item bindToItem(ItemId itemId, PropertySet propertySet) throws Exception {
    return applySanitizing(() -> super.bindToItem(itemId, propertySet), MeasureType.EWS_BIND,
        "bindToItem(ItemId, PropertySet)", 1);
  }

  /**
   * Get attachments
   *
   * @param attachments          Iterable attachments
   * @param bodyType             Body type
   * @param additionalProperties Iterable properties
   * @return Service response collection
   * @throws Exception in case of error
   */
  @Override
  public ServiceResponseCollection<GetAttachmentResponse> getAttachments(Attachment[] attachments,
      BodyType bodyType, Iterable<PropertyDefinitionBase> additionalProperties) throws Exception {
    // Throws NullPointerException on a null attachments array before any request is sent.
    return applySanitizing(() -> super.getAttachments(attachments, bodyType, additionalProperties),
        MeasureType.EWS_LOAD_ATTACHMENT,
        "getAttachments(Attachment[], BodyType, AdditionalProperties)", attachments.length);
  }

  /**
   * Get size of collection
   *
   * @param items Iterable items
   * @return Size
   */
  private int getSize(Iterable<?> items) {
    // FindItemsResults is Iterable but not a Collection, so its size comes from its item list.
    if (items instanceof FindItemsResults) {
      return ((FindItemsResults) items).getItems().size();
    }
    // Any other Iterable that is not a Collection fails here with ClassCastException.
    return ((Collection<?>) items).size();
  }

  /**
   * Is used to sanitize the XML by removing invalid XML characters.
   */
  static class SanitizingXml extends InputStream {

    /**
     * Matches hex and decimal numeric character references; named entities are left alone.
     */
    private static final Pattern INVALID_CHARACTERS_PATTERN =
        Pattern.compile("&#x([0-9a-fA-F]+);|&#(\\d+);", Pattern.CASE_INSENSITIVE);
    private final Reader reader;
    /**
     * The stream is drained byte by byte from this UTF-8 buffer, and beginIndex is the next unread
     * position.
     */
    private byte[] buffer = ArrayUtils.emptyByte();
    /**
     * Text carried over from the previous chunk that may be a split character reference.
     */
    private String tail = "";
    private int beginIndex = 0;

    public SanitizingXml(final InputStream s) {
      this.reader =
          new BufferedReader(new InputStreamReader(s, StandardCharsets.UTF_8));
    }

    @Override
    public int read() throws IOException {
      // Serve bytes from the buffer, refilling it when it is exhausted
      if (beginIndex < buffer.length) {
        // Masks to 0..255 so a byte with the high bit set is not mistaken for -1, end of stream.
        return buffer[beginIndex++] & 0xFF;
      }
      while (fillBuffer()) {
        if (beginIndex < buffer.length) {
          return buffer[beginIndex++] & 0xFF;
        }
      }
      // Else return -1 as an end of file
      return -1;
    }

    /**
     * Reads up to 1024 chars, drops invalid XML code points and invalid character references, and
     * keeps the result as UTF-8 bytes. Returns false only when the stream and tail are both
     * exhausted; the chunk may come out empty otherwise.
     */
    private boolean fillBuffer() throws IOException {
      beginIndex = 0;
      buffer = ArrayUtils.emptyByte();
      var buffer = new char[1024];
      int bytesRead = reader.read(buffer);
      // At end of stream with a tail left, the tail is still flushed, since bytesRead is -1 and
      // the loop below does not run.
      if (bytesRead == -1 && tail.isEmpty()) {
        return false;
      }
      StringBuilder sb = new StringBuilder(tail);
      tail = "";
      int i = 0;
      while (i < bytesRead) {
        // A surrogate pair split at the chunk end is read as a lone surrogate, which the validity
        // check then drops.
        int codePoint = Character.codePointAt(buffer, i, bytesRead);
        int charCount = Character.charCount(codePoint);
        if (isValidXmlChar(codePoint)) {
          sb.appendCodePoint(codePoint);
        }
        i += charCount;
      }
      String xml = sb.toString();
      if (xml.indexOf('&') != -1) {
        xml = sanitizeXml(xml);
        // Keep a possibly incomplete character reference at the end for the next chunk
        int lastAmp = xml.indexOf('&', Math.max(0, xml.length() - 10));
        if (lastAmp != -1 && bytesRead != -1) {
          tail = xml.substring(lastAmp);
          xml = xml.substring(0, lastAmp);
        }
      }
      this.buffer = xml.getBytes(StandardCharsets.UTF_8);
      // An empty result does not end the stream, for example when a whole chunk is held in the
      // tail; the caller reads the next chunk.
      return true;
    }

    private String sanitizeXml(String xml) {
      // Find character references and drop those pointing to invalid XML characters
      Matcher matcher = INVALID_CHARACTERS_PATTERN.matcher(xml);
      StringBuffer sb = new StringBuffer();
      while (matcher.find()) {
        String capturedHex = matcher.group(1);
        String capturedDec = matcher.group(2);
        int codePoint = -1;
        if (capturedHex != null) {
          // Throws NumberFormatException for digit runs too long for an int, and that failure
          // reaches the reader.
          codePoint = Integer.parseInt(capturedHex, 16);
        } else if (capturedDec != null) {
          codePoint = Integer.parseInt(capturedDec);
        }
        if (isValidXmlChar(codePoint)) {
          // If the character is valid, keep it as-is
          matcher.appendReplacement(sb, matcher.group());
        } else {
          // An invalid reference is removed entirely, for example "&#1;" becomes "".
          matcher.appendReplacement(sb, "");
        }
      }
      matcher.appendTail(sb);
      return sb.toString();
    }

    private boolean isValidXmlChar(int cp) {
      // XML 1.0 character ranges; xFFFE and xFFFF are rejected in every plane
      if ((cp & 0xFFFF) == 0xFFFE || (cp & 0xFFFF) == 0xFFFF) {
        return false;
      }
      return (cp == 0x9 || cp == 0xA || cp == 0xD)
          || (cp >= 0x20 && cp <= 0xD7FF)
          || (cp >= 0xE000 && cp <= 0xFFFD)
          || (cp >= 0x10000 && cp <= 0x10FFFF);
    }

    @Override
    public void close() throws IOException {
      reader.close();
    }
  }
}
