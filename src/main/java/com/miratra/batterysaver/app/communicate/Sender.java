/*
 * Registers a Listener against an integer event code.
 */
package com.miratra.batterysaver.app.communicate;

public interface Sender {
    public void set(int event, Listener listener);
}
