/*
 * Builds SQL text fragments: a bitwise XOR expression on an integer field, and IN / NOT IN
 * conditions split into batches.
 */
package com.evrovan.health.utils;

import android.text.TextUtils;

import com.taltevel.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * sql工具类。
 * */
public class SqlUtils {
	/**
	 * 构建字段与掩码按位异或的表达式。
	 * 
	 * @param field 长整型字段名
	 * @param bitmask 掩码
	 * @return 形如 (~(field&bitmask))&(field|bitmask) 的表达式
	 */
	public static String buildLikeExpression(String field, String bitmask) {
		// For field 6 and mask 3: 6&3 = 2, and ~2 & (6|3 = 7) = 5, which equals 6 XOR 3.
		String likeRestrictionString = String.format("(~(%1$s&%2$s))&(%1$s|%2$s)", field,
				bitmask);
		return likeRestrictionString;
	}
	
	public static String buildInClause(String field, List<?> list, int batch, boolean in) {
		String conditionOperator = in ? " IN " : " NOT IN ";
		String batchOperator = in ? " OR " : " AND ";
		
		// batch must be positive or the modulo throws, and it is capped at 1000. For 2500 items
		// and batch 1000 this gives 3 groups, joined by OR for IN or by AND for NOT IN.
		int batchSize = Math.min(batch, 1000);
		int count = list.size();
		int batches = count % batchSize == 0 ? count / batchSize : count / batchSize + 1;
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < batches; i++) {
			int start = i * batchSize;
			int end = Math.min(start + batchSize, count);
			
			// 转义单引号，避免值破坏SQL语句
			List<String> escaped = new ArrayList<String>();
			for (Object item : list.subList(start, end)) {
				escaped.add(String.valueOf(item).replace("'", "''"));
			}
			String s = StringUtils.defaultIfEmpty(TextUtils.join("','", escaped), "");
			if (i != 0) {
				sb.append(batchOperator);
			}
			sb.append(field).append(conditionOperator + "('").append(s).append("')");
		}
		
		// An empty list yields no batches, so the result falls back to field IN ('') or field NOT
		// IN ('').
		return StringUtils.defaultIfEmpty(sb.toString(), field + conditionOperator + "('')");
	}
}
