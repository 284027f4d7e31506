package com.taltevel.common.json;

/**
 * JsonBean 的别名，Parser 即 JsonBean.Parser
 */
public interface JsonEntity extends JsonBean {
}
