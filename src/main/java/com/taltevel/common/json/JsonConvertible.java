package com.taltevel.common.json;

/**
 * JsonBean 的别名，Factory 即 JsonBean.Factory
 */
public interface JsonConvertible extends JsonBean {
}
