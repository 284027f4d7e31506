/*
 * Exposes the inherited share-handler activity under this package and class name.
 */
package com.evrovan.health.wxapi;

import com.evrovan.health.share.core.WeixinHandlerActivity;

public class WXEntryActivity extends WeixinHandlerActivity {
}
