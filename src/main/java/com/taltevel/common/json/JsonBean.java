package com.taltevel.common.json;

import org.json.JSONObject;

/**
 * 能写成 JSON 的实体，以及把 JSON 读成实体的解析器。
 * JsonEntity、JsonSerializable 和 JsonConvertible 是它的别名：实体实现哪一个都一样，
 * 它们的 Parser / Factory 都是这里的 Parser，都可以交给 HttpRequester、JsonBeanHandler 和 JsonListHandler。
 */
public interface JsonBean {

    JSONObject toJson();

    interface Parser<T> {
        /**
         * 由一个 JSON 对象得到实体；JSON 不合格时按实现约定返回 null 或抛出 JsonParseException
         */
        T fromJson(JSONObject json);
    }

    /**
     * Parser 的另一个名字
     */
    interface Factory<T> extends Parser<T> {
    }
}
