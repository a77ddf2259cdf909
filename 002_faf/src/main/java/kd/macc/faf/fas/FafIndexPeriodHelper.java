/*
 * Shifts an index's period filters by a number of periods. For a filter on the index's period
 * dimension, it loads the selected periods, computes each shifted period number, and looks up
 * those numbers in the same period entity. It then swaps the filter for one on the shifted ids,
 * recording shifted id to original id in the caller's map. Analysis periods and ordinary periods
 * use different number formats, so each has its own offset routine.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.fas.index.model.FAFIndex;

public class FafIndexPeriodHelper {
	/**
	 * Entity number that switches the code to the analysis-period number format.
	 */
	public static final String FORMID_ANALYSIS_PERIOD = "pa_analysisperiod";

	/**
	 * Filters on other properties pass through unchanged. A period filter is replaced, and it is
	 * dropped when no shifted period exists. offSetMap is filled as a side effect.
	 */
	public static List<QFilter> getCustomIndexFilter(FAFIndex fafIndex, List<QFilter> thisFilters, int offset, Map<Long, Long> offSetMap) {
		String dateProp = fafIndex.getDimensionPeriod().getString("number");
		String periodNumber = fafIndex.getDimensionPeriod().getDynamicObject("dimensionsource").getString("number");
		return thisFilters.stream().map(t -> dateProp.equals(t.getProperty()) ? getPeriodOffsetFilter(periodNumber, dateProp, offset, t, offSetMap) : t)
				.filter(Objects::nonNull).collect(Collectors.toList());

	}

	/**
	 * The filter's value is used as the list of selected period ids. Duplicate numbers keep the
	 * first id, and rows with empty numbers are ignored.
	 */
	private static QFilter getPeriodOffsetFilter(String entityNumber, String type, int offset, QFilter qFilter, Map<Long, Long> linkMap) {
		boolean isAnalysisPeriod = FafIndexPeriodHelper.FORMID_ANALYSIS_PERIOD.equals(entityNumber);
		Function<String, String> calOffSetFun = isAnalysisPeriod ? (t -> calAnalysisPeriodOffset(t, offset)) : (t -> calPeriodOffset(t, offset));
		String selectPeriodProp = isAnalysisPeriod ? "id,number" : "id,number,periodtype";
		DynamicObjectCollection preList = QueryServiceHelper.query(entityNumber, selectPeriodProp,
				new QFilter("id", "in", qFilter.getValue()).toArray());
		Map<String, Long> preMap = preList.stream().filter(t -> StringUtils.isNotEmpty(t.getString("number"))).collect(Collectors.toMap(t -> t.getString("number"), t -> t.getLong("id"), (p, q) -> p));
		//number-offsetnumber
		Map<String, String> offSetNumMap = preMap.keySet().stream().map(t -> Tuple.create(t, calOffSetFun.apply(t)))
				.collect(Collectors.toMap(t -> t.item1, t -> t.item2, (p, q) -> q));
		if(!offSetNumMap.isEmpty()){
			List<QFilter> qFilters = new ArrayList<>(10);
			qFilters.add(new QFilter("number", "in", offSetNumMap.values()));
			if (!isAnalysisPeriod) {
				// Ordinary periods are searched only within the period type of the first loaded
				// row; a non-empty offset map implies at least one row.
				qFilters.add(new QFilter("periodtype", "=", preList.get(0).getLong("periodtype")));
			}
			Map<String, Long> suffixMap = QueryServiceHelper.query(entityNumber, "id,number", qFilters.toArray(new QFilter[0]))
					.stream().filter(t -> StringUtils.isNotEmpty(t.getString("number"))).collect(Collectors.toMap(t -> t.getString("number"), t -> t.getLong("id"), (p, q) -> p));
			// Maps each shifted period id to its original id, dropping originals whose shifted
			// number has no record.
			Map<Long, Long> periodMap = preMap.entrySet().stream().filter(t -> offSetNumMap.containsKey(t.getKey()))
					.map(t -> Tuple.create(offSetNumMap.get(t.getKey()), t.getValue())).filter(t -> suffixMap.containsKey(t.item1))
					.map(t -> Tuple.create(suffixMap.get(t.item1), t.item2)).collect(Collectors.toMap(t -> t.item1, t -> t.item2, (p, q) -> p));
			linkMap.putAll(periodMap);
			return new QFilter(type, "in", periodMap.keySet().toArray());
		}
		return null;
	}

	/**
	 * Parses "FYyyyy" or "FYyyyy.Tnn", where T is H, Q or M, and shifts by counting units from
	 * year zero. For example "FY2024.Q03" with offset -3 gives 2024*4+2=8098, then 8095; floorDiv
	 * by 4 gives 2023 and floorMod gives 3, so the result is "FY2023.Q04". A year period just adds
	 * the offset, and an unknown letter throws IllegalArgumentException.
	 */
	private static String calAnalysisPeriodOffset(String periodNumber, int offset) {
		int year;
		int number = 0;
		String type;


		// 判断类型
		if (!periodNumber.contains(".")) {
			type = "YEAR";
			year = Integer.parseInt(periodNumber.substring(2, 6)); // FYnnnn 提取年份
		} else {
			String[] parts = periodNumber.split("\\.");
			String yearPart = parts[0];
			year = Integer.parseInt(yearPart.substring(2, 6)); // 提取年份
			String subPart = parts[1];
			char periodType = subPart.charAt(0);
			number = Integer.parseInt(subPart.substring(1, 3));
			switch (periodType) {
				case 'H':
					type = "HALF";
					break;
				case 'Q':
					type = "QUARTER";
					break;
				case 'M':
					type = "MONTH";
					break;
				default:
					throw new IllegalArgumentException(ResManager.loadKDString("无效的类型标识符","FafIndexPeriodHelper_0",
							"macc-faf-common",new Object[0]));
			}
		}

		// 根据类型计算偏移后的期间
		if (type.equals("YEAR")) {
			int newYear = year + offset;
			return String.format("FY%04d", newYear);
		}

		long totalUnits;
		int divisor;
		String typeCode = "";

		switch (type) {
			case "HALF":
				divisor = 2;
				totalUnits = year * divisor + (number - 1);
				typeCode = "H";
				break;

			case "QUARTER":
				divisor = 4;
				totalUnits = year * divisor + (number - 1);
				typeCode = "Q";
				break;

			case "MONTH":
				divisor = 12;
				totalUnits = year * divisor + (number - 1);
				typeCode = "M";
				break;

			default:
				throw new IllegalStateException(ResManager.loadKDString("未知类型",
						"FafIndexPeriodHelper_1", "macc-faf-common", new Object[0]));
		}
		// 应用偏移量
		totalUnits += offset;

		// 转换回年份和具体数值
		long newYear = Math.floorDiv(totalUnits, divisor);
		// floorMod keeps the remainder between 0 and divisor-1 even when the total is negative.
		long remainder = Math.floorMod(totalUnits, divisor);
		long newNumber = remainder + 1;

		return String.format("FY%04d.%s%02d", newYear, typeCode, newNumber);
	}

	/**
	 * Parses "yyyyPP" as a year plus a month-style period and shifts it in units of 12 per year.
	 * For example "202401" with offset -1 gives 24288-1=24287; floorDiv gives 2023 and the
	 * remainder 11 gives period 12, so the result is "202312".
	 */
	private static String calPeriodOffset(String periodStr, int offset) {
		// 解析年份和当前期间号
		int year = Integer.parseInt(periodStr.substring(0, 4));
		int period = Integer.parseInt(periodStr.substring(4));
		// 计算原始期间的总月份数
		int totalPeriods = year * 12 + (period - 1); // 调整为0-base，方便计算
		// 应用偏移量
		int newTotalPeriods = totalPeriods + offset;

		// 计算新的年份和期间号
		int newYear = Math.floorDiv(newTotalPeriods, 12); // 使用floorDiv处理负数
		// The % operator can give a negative remainder when the total is negative, which the next
		// check corrects by adding 12.
		int remainder = newTotalPeriods % 12;

		// 处理余数为负的情况，确保新期间在有效范围内（1-12）
		if (remainder < 0) {
			remainder += 12;
		}
		int newPeriod = remainder + 1; // 转回1-based

		// 格式化返回结果
		String formattedYear = String.format("%04d", newYear);
		String formattedPeriod = String.format("%02d", newPeriod);
		return formattedYear + formattedPeriod;
	}

}
