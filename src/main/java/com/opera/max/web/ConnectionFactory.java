/*
 * Abstract factory: subclasses build the ConnectionGroup for a given WebSite.
 */
package com.opera.max.web;

public abstract class ConnectionFactory {
    protected abstract ConnectionGroup create(WebSite webSite);
}
