package com.taltevel.common.json;

/**
 * JsonBean 的别名，Parser / Factory 即 JsonBean.Parser / JsonBean.Factory
 */
public interface JsonSerializable extends JsonBean {
}
