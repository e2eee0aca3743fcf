/*
 * Lets other code ask an implementing call-history screen to reload its call log.
 */
package com.prirara.zeo.ui.interfaces;

public interface ICallHistoryFragment {

    void reloadCalllog();

}
