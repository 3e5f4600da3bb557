/*
 * Lets a page fragment hand the clicked view to its host.
 */
package com.ralrirex.als.utils;

import android.view.View;

public interface OnButtonClick {
    void onClick(View v);
}
