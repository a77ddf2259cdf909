/*
 * Produces the general-ledger balance query parameters for a sync, one per organization and
 * period, each listing the accounts valid in that period. The constructor does all the work. It
 * reads the data source's account filter into an optional allowed-account set and cuts the
 * selected fields down to top-level selectors. It then queries accounts for each organization and
 * queues an org, period and account-set triple for every period that still has accounts. next
 * drains that queue, so the iterator can be walked only once.
 */
package kd.macc.faf.datasync;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.faf.datasync.param.BalanceQueryParam;

public class FAFGlBalanceParamIterator implements Iterator<BalanceQueryParam> {

	private static final Log logger = LogFactory.getLog(FAFGlBalanceParamIterator.class);

	protected Set<Long> orgIds;

	protected Set<Long> periodIds;

	protected Long acctTableId;

	protected Long bookTypeId;

	protected FAFDataSyncDTO syncDto;


	/**
	 * Filled only in the constructor and drained by next. Each entry holds an organization id, a
	 * period id and that period's account ids.
	 */
	protected ConcurrentLinkedQueue<ThreeTuple<Long, Long, Set<Long>>> subTaskInfoQueue;

	/**
	 * Null when the data source yields no account filter, meaning no restriction applies. An empty
	 * set means the filter matched no accounts.
	 */
	protected Set<Long> accountIdSet;

	/**
	 * Top-level field names passed as selectors to every parameter; id and period are left out.
	 */
	protected Set<String> selectorSet = new HashSet<>(20);


	public FAFGlBalanceParamIterator(Set<Long> orgIds, Set<Long> periodIds, Long acctTableId,Long bookTypeId,
			FAFDataSyncDTO syncDto) {
		this.orgIds = orgIds;
		this.periodIds = periodIds;
		this.acctTableId = acctTableId;
		this.subTaskInfoQueue = new ConcurrentLinkedQueue<>();
		this.bookTypeId = bookTypeId;
		this.syncDto = syncDto;
		dataSourceFieldProcess();
		confirmAccountView();
	}

	/**
	 * The scheme must reference a data source. The stored filter JSON is rebuilt against
	 * bd_accountview, so its conditions are read as account fields.
	 */
	private void dataSourceFieldProcess() {
		long dataSourceId = this.syncDto.getScheme().getDynamicObject("datasource").getLong("id");
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dataSourceId, "pa_datasourceconfig");
		String filterJson = dy.getString("entityfilter_tag");
		if (!StringUtils.isEmpty(filterJson)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
			MainEntityType number = EntityMetadataCache.getDataEntityType("bd_accountview");
			FilterBuilder filterBuilder = new FilterBuilder(number, filterCondition);
			filterBuilder.buildFilter(false);
			QFilter qFilter = filterBuilder.getQFilter();
			// The set is created only when the filter produces a QFilter; otherwise accountIdSet
			// stays null.
			if (qFilter != null) {
				this.accountIdSet = new HashSet<>(100);
				try (DataSet accountDs = QueryServiceHelper.queryDataSet("faf.datasync.FAFGlBalanceParamIterator.dataSourceFieldProcess", "bd_accountview", "id",
					qFilter.toArray(), null)) {
					while (accountDs.hasNext()) {
						accountIdSet.add(accountDs.next().getLong("id"));
					}
				}
			}
		}
		for (String selector : syncDto.getSelectFieldSet()) {
			if ("id".equals(selector) || "period".equals(selector)) {
				continue;
			}
			// A dotted selector is cut to its first segment. For example, "account.number" and
			// "account.name" both add just "account", and the set keeps one copy.
			if (selector.contains(".")) {
				selectorSet.add(selector.substring(0, selector.indexOf(".")));
				continue;
			}
			selectorSet.add(selector);
		}
	}

	private void confirmAccountView() {
		logger.info("MACC-Balance: accounts" + accountIdSet);
		// With an empty allowed set nothing is queued, so hasNext is false from the start. A null
		// set skips this return and lets every account be considered.
		if (accountIdSet != null && accountIdSet.size() == 0) {
			return;
		}
		DynamicObjectCollection periodCollection = QueryServiceHelper.query("bd_period", "id, enddate",
				new QFilter[] {new QFilter("id", "in", this.periodIds)});
		// For each organization, this loop queries the accounts of the given account table that
		// are visible to that organization through the base data filter. It then pairs each
		// account with every requested period.
		for (Long orgId : orgIds) {
			//期间-科目
			Map<Long, Set<Long>> periodAccountMap = new HashMap<>(periodCollection.size());
			//账簿组织
			QFilter fOrgId = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
			//科目表id
			QFilter fAcctTableId = new QFilter("accounttable", "=", acctTableId);
			try (DataSet accountIdDs = QueryServiceHelper.queryDataSet("faf.datasync.FAFGlBalanceParamIterator.confirmAccountView", "bd_accountview", "id, startdate, enddate",
				new QFilter[]{fOrgId, fAcctTableId}, null)) {
				while (accountIdDs.hasNext()) {
					Row next = accountIdDs.next();
					for (DynamicObject period : periodCollection) {
						// An account counts for a period only when both of its dates are set and
						// the period's end date lies between them, inclusive. For example, an
						// account valid from January 1 to December 31 qualifies for a period
						// ending June 30.
						Date enddate = period.getDate("enddate");
						//科目的生效日期<=期间enddate<=科目的失效日期
						if (next.getDate("startdate") != null && next.getDate("enddate") != null && enddate.compareTo(next.getDate("startdate")) >= 0 && enddate.compareTo(next.getDate("enddate")) <= 0) {
							long periodId = period.getLong("id");
							if (periodAccountMap.get(periodId) == null) {
								periodAccountMap.put(periodId, new HashSet<>(Collections.singletonList(next.getLong("id"))));
							} else {
								periodAccountMap.get(periodId).add(next.getLong("id"));
							}
						}
					}
				}
			}

			for (Map.Entry<Long, Set<Long>> entry : periodAccountMap.entrySet()) {
				//期间可用科目
				Set<Long> accountIds = entry.getValue();
				// When an allowed set exists, the period's accounts are narrowed to it. A period
				// left with no accounts produces no task.
				if (CollectionUtils.isNotEmpty(this.accountIdSet)) {
					accountIds.retainAll(this.accountIdSet);
				}
				if (CollectionUtils.isEmpty(accountIds)) {
					continue;
				}
				this.subTaskInfoQueue.add(new ThreeTuple<>(orgId, entry.getKey(), accountIds));
			}

		}

	}

	@Override
	public boolean hasNext() {
		return !this.subTaskInfoQueue.isEmpty();
	}

	@Override
	public BalanceQueryParam next() {
		// Each call removes one triple and fills a fresh parameter. Every account is added with a
		// null assistant group, along with the account table, book type and all selectors. Once
		// the queue is empty, next returns null.
		if (this.hasNext()) {
			ThreeTuple<Long, Long, Set<Long>> info = this.subTaskInfoQueue.remove();
			BalanceQueryParam param = new BalanceQueryParam();
			param.setOrgId(info.item1);
			param.setPeriodId(info.item2);
			Set<Long> accountIds = info.item3;
			for (Long accountId : accountIds) {
				param.setAccountAssgrp(accountId, null);
			}
			param.setAccountTableId(this.acctTableId);
			param.setBookTypeId(this.bookTypeId);
			for (String selector : this.selectorSet) {
				param.addSelector(selector);
			}
			logger.info("MACC-BALANCE selectFields:" + param.getSelector());
			logger.info("MACC-BALANCE param:" + param);
			return param;
		}
		return null;
	}

	public Set<String> getSelectorSet() {
		return selectorSet;
	}
}
