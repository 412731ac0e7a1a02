/*
 * Callbacks for showing, cancelling and closing a dialog, with onShow told whether it concerns one
 * app.
 */
package com.miratra.batterysaver.app.communicate;

public interface AppsCloseDialogListener {
    public void onShow(boolean isOneApp);

    public void onCancel();

    public void onclose();
}
