/*
 * Adds a fixed token to DelayedTask so TaskRegistry can find and cancel the task by reference.
 */
package com.opera.max.util;

abstract public class TokenedTask extends DelayedTask {
    final public Object token;

    public TokenedTask(Object token) {
        this.token = token;
    }
}
