/*
 * Default negative-button listener that DialogHelper installs when none is given; a click runs no
 * code of its own.
 */
package com.quararex.recommend.dialog;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
	final DialogHelper owner;
	NegativeClickListener(DialogHelper owner) {
		this.owner=owner;		    
	}

    public void onClick(final DialogInterface dialog, final int which) {
    }
}
