/*
 * Only button of a JavaScript alert dialog: confirming the held JsResult releases the page script,
 * which stays blocked until the alert is answered.
 */
package com.quararex.recommend.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.webkit.JsResult;

class JsAlertOkListener implements OnClickListener {
    final HtmlChromeClient owner;
    final JsResult result;

    JsAlertOkListener(HtmlChromeClient owner, JsResult result) {
        this.owner = owner;
        this.result = result;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        result.confirm();
    }
}
