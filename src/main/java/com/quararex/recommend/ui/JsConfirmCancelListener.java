/*
 * Cancel button of a JavaScript confirm dialog: cancelling the held JsResult makes the page's
 * confirm() call return false and lets its script continue.
 */
package com.quararex.recommend.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.webkit.JsResult;

class JsConfirmCancelListener implements OnClickListener {
    final HtmlChromeClient owner;
    final JsResult result;

    JsConfirmCancelListener(HtmlChromeClient owner, JsResult result) {
        this.owner = owner;
        this.result = result;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        result.cancel();
    }
}
