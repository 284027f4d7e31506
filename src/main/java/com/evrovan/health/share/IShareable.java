/*
 * Implemented by shareable content; ShareDialog gets its converter through this.
 */
package com.evrovan.health.share;

import com.evrovan.health.share.converter.IShareEntityConverter;

public interface IShareable<T> {

	public IShareEntityConverter createShareParamConverter();

}
