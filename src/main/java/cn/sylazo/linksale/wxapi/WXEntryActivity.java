/*
 * Declares no members, so all of its behavior is inherited from AbsWXCallbackActivity.
 */
package cn.sylazo.linksale.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
