/*
 * Turns a shareable of type T into ShareParams for a given channel, and reports the shareable's
 * link and whether that link should be shortened.
 */
package com.evrovan.health.share.converter;

import com.evrovan.health.share.IShareable;
import com.evrovan.health.share.core.ShareParams;

public interface IShareEntityConverter<T extends IShareable> {

    public ShareParams convert(String channel, T shareable);

    public String getUrl(T shareable);

    public boolean needTinyUrl(T shareable);
}
