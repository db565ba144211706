/*
 * Estimates a user's mailbox backup size by counting folders and items over Microsoft Graph and
 * charging 1 KB per item. doHandle checks cached Boolean settings one at a time, and for each
 * enabled section it walks the matching folder tree. Mail, In-Place, In-Place hold and litigation
 * hold trees go through the recursive calcMailFolderSize pair, contacts through
 * calcContactFolderSize, and calendars through the flat calcCalendarFolderSize. Each page fetch is
 * wrapped in a per-mailbox throttle acquire/release, and the walk raises the session factory's
 * DetailedInfo discovered counters as a side effect. Each walker returns a StatisticData pair that
 * doHandle logs and adds into the running total.
 */
package com.company.office365.outlook.handler.backup.msgraph;

import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.GraphMailboxThrottle;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.ConverterUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Produces a Long byte estimate for a single user, taken from the row passed in at construction.
 */
public class MGCalculateItemsHandler extends AbstractHandler<Long, OutlookSessionFactory<?, ?>> {

	/**
	 * Supplies the external id that every Graph path and throttle key in this class is built from.
	 */
	private final UserRow userRow;

	public MGCalculateItemsHandler(UserRow userRow) {
		this.userRow = userRow;
	}

	/**
	 * Each enabled section adds its item count times 1024 to totalSize, and disabled sections add
	 * nothing. If no section is enabled, the result is 0.
	 */
	@Override
	protected Long doHandle() {
		getSessionFactory().info("Run calculate mailbox size!");

		// Size is estimated as 1 KB per item
		long totalSize = 0;

		if ((Boolean) getSessionFactory().peekCachedValue(8)) {
			List<Folder> rootFolders = OutlookUtil.getRootFolders(getSessionFactory(), userRow.getExternalId(), FolderType.MAIL);

			StatisticData totalMailSize = calcMailFolderSize(rootFolders, getSessionFactory().getDetailedMailFolders(),
					getSessionFactory().getDetailedMessages());

			getSessionFactory().info("Total mails: folders: {}, items: {}, size: {}", totalMailSize.countFolders, totalMailSize.countItems,
					ConverterUtils.formatExtendedSize(totalMailSize.countItems * 1024L));

			// For example, 250 mail items give 250 * 1024 = 256000 bytes, and that same product is
			// what the log line above formats.
			totalSize += totalMailSize.countItems * 1024L;
		}

		if ((Boolean) getSessionFactory().peekCachedValue(32)) {
			StatisticData totalContactSize = calcContactFolderSize(String.join("/", "users", userRow.getExternalId(), "contactFolders"), true);

			getSessionFactory().info("Total contact: folders: {}, items: {}, size: {}", totalContactSize.countFolders, totalContactSize.countItems,
					ConverterUtils.formatExtendedSize(totalContactSize.countItems * 1024L));

			totalSize += totalContactSize.countItems * 1024L;
		}

		if ((Boolean) getSessionFactory().peekCachedValue(16)) {
			StatisticData totalCalendarSize = calcCalendarFolderSize();

			getSessionFactory().info("Total calendar: folders: {}, items: {}, size: {}", totalCalendarSize.countFolders, totalCalendarSize.countItems,
					ConverterUtils.formatExtendedSize(totalCalendarSize.countItems * 1024L));

			totalSize += totalCalendarSize.countItems * 1024L;
		}

		if ((Boolean) getSessionFactory().peekCachedValue(64)) {
			List<Folder> rootFolders = OutlookUtil.getRootFolders(getSessionFactory(), userRow.getExternalId(), FolderType.IN_PLACE);

			StatisticData totalInPlaceSize = calcMailFolderSize(rootFolders, getSessionFactory().getDetailedInPlaceFolders(),
					getSessionFactory().getDetailedInPlaceItems());

			getSessionFactory().info("Total In-Place: folders: {}, items: {}, size: {}", totalInPlaceSize.countFolders, totalInPlaceSize.countItems,
					ConverterUtils.formatExtendedSize(totalInPlaceSize.countItems * 1024L));

			totalSize += totalInPlaceSize.countItems * 1024L;
		}

		if ((Boolean) getSessionFactory().peekCachedValue(256)) {
			List<Folder> rootFolders = OutlookUtil.getRootFolders(getSessionFactory(), userRow.getExternalId(), FolderType.IN_PLACE_HOLD);

			StatisticData totalInPlaceHoldSize = calcMailFolderSize(rootFolders, getSessionFactory().getDetailedInPlaceHoldFolders(),
					getSessionFactory().getDetailedInPlaceHoldItems());

			getSessionFactory().info("Total In-Place hold: folders: {}, items: {}, size: {}", totalInPlaceHoldSize.countFolders, totalInPlaceHoldSize.countItems,
					ConverterUtils.formatExtendedSize(totalInPlaceHoldSize.countItems * 1024L));

			totalSize += totalInPlaceHoldSize.countItems * 1024L;
		}

		if ((Boolean) getSessionFactory().peekCachedValue(16384)) {
			throw CommonException.unimplemented();
		}

		if ((Boolean) getSessionFactory().peekCachedValue(1024)) {
			List<Folder> rootFolders = OutlookUtil.getRootFolders(getSessionFactory(), userRow.getExternalId(), FolderType.LITIGATION_HOLD);

			StatisticData totalLitigationHoldSize = calcMailFolderSize(rootFolders, getSessionFactory().getDetailedLitigationHoldFolders(),
					getSessionFactory().getDetailedLitigationHoldItems());

			getSessionFactory().info("Total Litigation hold: folders: {}, items: {}, size: {}", totalLitigationHoldSize.countFolders,
					totalLitigationHoldSize.countItems, ConverterUtils.formatExtendedSize(totalLitigationHoldSize.countItems * 1024L));

			totalSize += totalLitigationHoldSize.countItems * 1024L;
		}

		return totalSize;
	}

	/**
	 * Top-level variant for a list of root folders. The roots are counted as given, without the
	 * allowBackupFolder filter, and every root's child folders are queried even when its child
	 * count is zero or missing.
	 */
	private StatisticData calcMailFolderSize(List<Folder> folders, DetailedInfo detailedInfoFolders, DetailedInfo detailedInfoItems) {
		long totalFolders = 0;
		long totalItems = 0;

		totalFolders += folders.size();
		detailedInfoFolders.getDiscoveredCount().addAndGet(folders.size());

		for (Folder folder : folders) {
			StatisticData data = calcMailFolderSize(folder.getId(), detailedInfoFolders, detailedInfoItems);

			totalFolders += data.countFolders;
			totalItems += data.countItems;

			// Totals come from getTotalItemCount, with null read as 0. The discovered counter is
			// fed from getPidTagContentCount instead, so the two figures can differ.
			totalItems += CommonUtils.valueOrDefault(folder.getTotalItemCount(), 0L);
			detailedInfoItems.getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
		}

		return new StatisticData(totalFolders, totalItems);
	}

	private StatisticData calcMailFolderSize(String parentFolderEID, DetailedInfo detailedInfoFolders, DetailedInfo detailedInfoItems) {
		long totalFolders = 0;
		long totalItems = 0;

		// For parent "X" this requests users/{externalId}/mailFolders/X/childFolders in pages of
		// up to 1000 folders.
		String basePath = String.join("/", "users", userRow.getExternalId(), "mailFolders", parentFolderEID, "childFolders");

		GraphMailboxThrottle.Key mailboxKey = keyFor();

		// The item-count expansion is what fills the counts read from each folder below. Hidden
		// folders are requested explicitly so they are counted too.
		GateCriteria criteria = Office365Util.createCriteriaV1(basePath, 1000)
				.setParam("$expand", OutlookUtil.getExpandItemCount())
				.setParam("includeHiddenFolders", Boolean.TRUE.toString())
				.setMailboxKey(mailboxKey);

		IteratorGate<Folder> iteratorGate = getSessionFactory().getGateFactory().getFolderGate().bind(criteria);

		while (iteratorGate.hasNext()) {
			getSessionFactory().isAborted();

			// The slot is taken only around the page fetch and released in finally, so a failing
			// next() still frees it for other work on the same mailbox.
			GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
			List<Folder> folders;
			try {
				folders = iteratorGate.next();
			} finally {
				GraphMailboxThrottle.release(mailboxKey);
			}
			// Folders rejected by allowBackupFolder are dropped before counting. Their subtrees
			// are never requested either.
			folders = folders.stream().filter(OutlookUtil::allowBackupFolder).collect(Collectors.toList());

			totalFolders += folders.size();
			detailedInfoFolders.getDiscoveredCount().addAndGet(folders.size());

			for (Folder folder : folders) {
				long childFoldersCount = CommonUtils.valueOrDefault(folder.getChildCount(), 0L);

				// Recursion happens only when the child count is above zero, and null is treated
				// as 0, which avoids a request for every leaf folder.
				if (childFoldersCount > 0) {
					StatisticData data = calcMailFolderSize(folder.getId(), detailedInfoFolders, detailedInfoItems);

					totalFolders += data.countFolders;
					totalItems += data.countItems;
				}

				totalItems += CommonUtils.valueOrDefault(folder.getTotalItemCount(), 0L);
				detailedInfoItems.getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
			}
		}

		return new StatisticData(totalFolders, totalItems);
	}

	/**
	 * The path parameter selects the folder list to page through. Child paths are always rebuilt
	 * from the fixed contactFolders base, not from the path that was passed in.
	 */
	private StatisticData calcContactFolderSize(String path, boolean includeRootContacts) {
		long totalFolders = 0;
		long totalItems = 0;

		String basePath = String.join("/", "users", userRow.getExternalId(), "contactFolders");

		// Only the top-level call passes true, and the recursive calls pass false, so the root
		// contacts folder is fetched once per calculation.
		if (includeRootContacts) {
			Folder folder = getSessionFactory().getGateFactory().getFolderGate().get(
					Office365Util.createCriteriaV1(String.join("/", basePath, "contacts"))
							.setParam("$expand", OutlookUtil.getExpandItemCount())
							.setMailboxKey(keyFor()));
			if (folder != null) {
				// The root contacts folder only raises the discovered counter. It adds nothing to
				// the returned folder or item totals.
				getSessionFactory().getDetailedContacts().getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
			}
		}

		GraphMailboxThrottle.Key mailboxKey = keyFor();

		GateCriteria criteria = Office365Util.createCriteriaV1(path, 1000)
				.setParam("$expand", OutlookUtil.getExpandItemCount())
				.setMailboxKey(mailboxKey);

		IteratorGate<Folder> iteratorGate = getSessionFactory().getGateFactory().getFolderGate().bind(criteria);

		while (iteratorGate.hasNext()) {
			getSessionFactory().isAborted();

			GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
			List<Folder> folders;
			try {
				folders = iteratorGate.next();
			} finally {
				GraphMailboxThrottle.release(mailboxKey);
			}
			folders = folders.stream().filter(OutlookUtil::allowBackupFolder).collect(Collectors.toList());

			totalFolders += folders.size();
			getSessionFactory().getDetailedContactFolders().getDiscoveredCount().addAndGet(folders.size());

			for (Folder folder : folders) {
				long childFoldersCount = CommonUtils.valueOrDefault(folder.getChildCount(), 0L);

				if (childFoldersCount > 0) {
					// Example child path:
					// users/{externalId}/contactFolders/{folderId}/childFolders.
					StatisticData data = calcContactFolderSize(String.join("/", basePath, folder.getId(), "childFolders"), false);
					totalFolders += data.countFolders;
					totalItems += data.countItems;
				}

				totalItems += CommonUtils.valueOrDefault(folder.getTotalItemCount(), 0L);
				getSessionFactory().getDetailedContacts().getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
			}
		}

		return new StatisticData(totalFolders, totalItems);
	}

	/**
	 * Pages through the user's calendars with beta criteria and does not recurse, so only the
	 * returned calendar list is counted.
	 */
	private StatisticData calcCalendarFolderSize() {
		long totalFolders = 0;
		long totalItems = 0;

		String path = String.join("/", "users", userRow.getExternalId(), "calendars");

		GraphMailboxThrottle.Key mailboxKey = keyFor();

		GateCriteria criteria = Office365Util.createCriteriaBeta(path, 1000)
				.setParam("$expand", OutlookUtil.getExpandItemCount())
				.setMailboxKey(mailboxKey);

		IteratorGate<Folder> iteratorGate = getSessionFactory().getGateFactory().getFolderGate().bind(criteria);

		while (iteratorGate.hasNext()) {
			getSessionFactory().isAborted();

			GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
			List<Folder> folders;
			try {
				folders = iteratorGate.next();
			} finally {
				GraphMailboxThrottle.release(mailboxKey);
			}
			folders = folders.stream().filter(OutlookUtil::allowBackupFolder).collect(Collectors.toList());

			totalFolders += folders.size();
			// Folders are counted here before the canEdit check, so read-only calendars still
			// appear in the folder totals.
			getSessionFactory().getDetailedCalendarFolders().getDiscoveredCount().addAndGet(folders.size());

			for (Folder folder : folders) {
				// Read-only calendars are not counted as items
				if (!CommonUtils.valueOrDefault(folder.getCanEdit(), Boolean.TRUE)) {
					continue;
				}

				totalItems += CommonUtils.valueOrDefault(folder.getTotalItemCount(), 0L);
				getSessionFactory().getDetailedCalendars().getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
			}
		}

		return new StatisticData(totalFolders, totalItems);
	}

	/**
	 * Builds a fresh throttle key on every call from the session factory and the user's external
	 * id.
	 */
	private GraphMailboxThrottle.Key keyFor() {
		return GraphMailboxThrottle.keyFor(getSessionFactory(), userRow.getExternalId());
	}

	/**
	 * Immutable pair of folder and item counts that callers add into their own totals during
	 * recursion.
	 */
	private record StatisticData(
			long countFolders,
			long countItems
	) {}

}
