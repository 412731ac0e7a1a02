/*
 * Callback that takes an integer event code plus any number of extra arguments.
 */
package com.miratra.batterysaver.app.communicate;

public interface Listener {
    public void onEvent(int event, Object... objects);
}
