/*
 * Callbacks a dial-pad implementer exposes for key clicks, status changes, recolouring and
 * balance.
 */
package com.prirara.zeo.ui.interfaces;

import android.view.View;

public interface IDialPadFragment {

    void numberOnClick(View v);

    void statusChange(String status);

    void dialPadColorChange();

    void getBalance();
}
