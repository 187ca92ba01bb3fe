/*
 * Builds indexes over the manager's websites and groups: package entries by name, groups by key,
 * every entry by uid, and top-level flagged entries by their flags value. Package entries are
 * created first because each group constructor links its children from that map and sets their
 * parent, which the indexing loops then test. In the flags arguments, bit 1 asks for an enclosing
 * group instead of a package and bit 2 prefers a group's only child over the group.
 */
package com.opera.max.web;

import android.util.SparseArray;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AppLookup {
    private final Map entriesByPackage;
    private final Map groupsByPackage;
    private final SparseArray byUid;
    private final SparseArray byPrimaryUid;
    private final String title;

    public AppLookup(ApplicationManager manager) {
        this.manager = manager;
        this.entriesByPackage = new HashMap();
        this.groupsByPackage = new HashMap();
        this.byUid = new SparseArray();
        this.byPrimaryUid = new SparseArray();
        this.title = manager.title;
        for (WebSite websiteInfo : (Collection<WebSite>) manager.websites.values()) {
            // Keyed by name, so websites sharing a name leave only the last entry.
            this.entriesByPackage.put(websiteInfo.getName(), new AppEntry(manager, websiteInfo));
        }
        assert this.entriesByPackage.size() == manager.websites.size();
        for (ConnectionGroup connectionGroup : (Collection<ConnectionGroup>) manager.groups.values()) {
            this.groupsByPackage.put(connectionGroup.getKey(), new AppEntry(manager, connectionGroup, this.entriesByPackage));
        }
        assert this.groupsByPackage.size() == manager.groups.size();
        // Runs after the groups exist so each parent link is settled; a flagged package is indexed
        // by flags only if no group adopted it. Groups are indexed afterwards, so a group with the
        // same flags value replaces a package entry.
        for (AppEntry entry : (Collection<AppEntry>) this.entriesByPackage.values()) {
            this.byUid.put(entry.getUid(), entry);
            if (entry.isFlagged() && entry.parent == null) {
                this.byPrimaryUid.put(entry.getFlags(), entry);
            }
        }
        for (AppEntry entry2 : (Collection<AppEntry>) this.groupsByPackage.values()) {
            this.byUid.put(entry2.getUid(), entry2);
            // Empty groups stay out of the flags index even when flagged.
            if (entry2.isFlagged() && (entry2.children != null && !entry2.children.isEmpty())) {
                this.byPrimaryUid.put(entry2.getFlags(), entry2);
            }
        }
        assert this.byUid.size() == this.entriesByPackage.size() + this.groupsByPackage.size();
    }

    public final AppEntry getByUid(int uid) {
        return (AppEntry) this.byUid.get(uid);
    }

    public final AppEntry findByUidFlags(int uid, int flags) {
        boolean includeChildren;
        if ((flags & 2) != 0) {
            includeChildren = true;
        } else {
            includeChildren = false;
        }
        // The argument is matched against the flags values used as keys above; with bit 2 set, a
        // group with exactly one child yields that child, otherwise the entry found.
        AppEntry result = (AppEntry) this.byPrimaryUid.get(uid);
        if (result != null && includeChildren && result.hasChildren()) {
            AppEntry singleChild = result.getSingleChild();
            if (singleChild != null) {
                return singleChild;
            }
        }
        return result;
    }

    public final AppEntry findByPackage(String packageName, int flags) {
        boolean parents;
        boolean includeChildren;
        if ((flags & 1) != 0) {
            parents = true;
        } else {
            parents = false;
        }
        if ((flags & 2) != 0) {
            includeChildren = true;
        } else {
            includeChildren = false;
        }
        AppEntry result = (AppEntry) this.entriesByPackage.get(packageName);
        // With flags 1 the enclosing group is returned; with flags 3 the package itself is
        // returned when it is its group's only child, and the group when it has more; without bit
        // 1, or with no group, the package.
        if (result != null && parents && result.parent != null && (!includeChildren || result.parent.getSingleChild() == null)) {
            return result.parent;
        }
        return result;
    }

    public final String getTitle() {
        return this.title;
    }

    public final Set getAllWithFlags(int flags) {
        boolean parents;
        boolean includeChildren;
        if ((flags & 1) != 0) {
            parents = true;
        } else {
            parents = false;
        }
        if ((flags & 2) != 0) {
            includeChildren = true;
        } else {
            includeChildren = false;
        }
        // Covers package entries only; the set drops duplicate parents, and groups with no
        // children never appear.
        Set result = new HashSet();
        for (AppEntry entry : (Collection<AppEntry>) this.entriesByPackage.values()) {
            if (parents && entry.parent != null && (!includeChildren || entry.parent.getSingleChild() == null)) {
                result.add(entry.parent);
            } else {
                result.add(entry);
            }
        }
        return result;
    }

    final ApplicationManager manager;
}
