/*
 * Keeps a list of TokenedTask objects that can all be posted at once, or cancelled and dropped one
 * at a time by token.
 */
package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

public final class TaskRegistry {
    private final List tasks = new ArrayList();

    public TaskRegistry() {
    }

    /**
     * Posts every registered task but keeps it in the list.
     */
    public final synchronized void postAll() {
        for (TokenedTask task : (List<TokenedTask>) tasks) {
            task.post();
        }
    }

    public final synchronized void add(TokenedTask task) {
        tasks.add(task);
    }

    /**
     * Tokens are compared by reference, and only the first matching task is cancelled and removed.
     */
    public final synchronized boolean cancelByToken(Object token) {
        for (int i = 0; i < tasks.size(); i++) {
            TokenedTask task = (TokenedTask) tasks.get(i);
            if (task.token == token) {
                task.cancel();
                tasks.remove(i);
                return true;
            }
        }
        
        return false;
    }
}
