/*
 * Models an application either as a package entry built from a WebSite record or as a group built
 * from a ConnectionGroup whose package entries become its children. Block, temporary-block and
 * dialog settings live in the manager's state. Every method that reads or writes them uses the uid
 * chosen by getRepresentative, so a group with one child and that child share one setting. The uid
 * list and display name come from the parent–child links made in the group constructor.
 */
package com.opera.max.web;

import com.opera.max.ui.v2.AppBlockedDialogActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AppEntry {
    final ApplicationManager manager;
    /**
     * Set only by a group constructor; a package linked by several groups keeps the last group
     * that linked it.
     */
    AppEntry parent;
    /**
     * Null for a package entry and a list, possibly empty, for a group; hasChildren tells the two
     * apart by the null check alone.
     */
    final List children;
    final int uid;
    private final String packageName;
    private final String label;
    private final int flags;
    private final boolean system;
    private final int[] uids;

    AppEntry(ApplicationManager manager, WebSite websiteInfo) {
        this.children = null;
        this.manager = manager;
        this.uid = websiteInfo.getId();
        this.packageName = websiteInfo.getName();
        this.label = websiteInfo.getLabel();
        this.flags = websiteInfo.getState();
        this.system = websiteInfo.isEnabled();
        this.uids = buildUids();
    }

    AppEntry(ApplicationManager manager, ConnectionGroup connectionGroup, Map packagesMap) {
        this.children = new ArrayList();
        this.manager = manager;
        this.uid = connectionGroup.getId();
        this.packageName = connectionGroup.getKey();
        this.label = connectionGroup.getLabel();
        this.flags = connectionGroup.getPriority();
        this.system = connectionGroup.areAllEnabled();
        // Children are looked up by package name among package entries built earlier, so those
        // must exist first; names with no entry are skipped.
        for (WebSite websiteInfo : (List<WebSite>) connectionGroup.getEntries()) {
            AppEntry child = (AppEntry) packagesMap.get(websiteInfo.getName());
            assert child != null;
            if (child != null) {
                this.children.add(child);
                child.parent = this;
            }
        }
        // Must follow the loop because buildUids reads the children just linked.
        this.uids = buildUids();
    }

    // Shows the blocked-app dialog or notification when the representative entry is blocked.
    final void showBlockedDialog(AppChangeChecker reason) {
        AppEntry representative = getRepresentative();
        // Only BLOCKED shows anything; TEMP_BLOCKED and every other state return without a dialog.
        if (this.manager.state.getBlockState(representative.uid) == BlockStatus.BLOCKED) {
            if (shouldShowDialog()) {
                AppBlockedDialogActivity.maybeShowBlockedDialog(this.manager.appContext, representative, reason);
            } else {
                AppBlockedDialogActivity.showBlockedDialog(this.manager.appContext, representative, reason);
            }
        }
    }

    /**
     * Puts the own uid first, then each child's uid in list order: uid 100 with children 5 and 7
     * gives [100, 5, 7], while a package entry or empty group gives only its own uid.
     */
    private int[] buildUids() {
        if (this.children == null || this.children.size() <= 0) {
            return new int[]{this.uid};
        }
        int[] uids = new int[(this.children.size() + 1)];
        uids[0] = this.uid;
        int i = 1;
        for (Object obj : this.children) {
            uids[i] = ((AppEntry) obj).uid;
            i = i + 1;
        }
        return uids;
    }

    final AppEntry getSingleChild() {
        return (this.children == null || this.children.size() != 1) ? null : (AppEntry) this.children.get(0);
    }

    public final int getUid() {
        return this.uid;
    }

    public final void setBlocked(boolean blocked) {
        this.manager.state.setBlockState(getRepresentative().uid, blocked ? BlockStatus.BLOCKED : BlockStatus.UNBLOCKED);
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final void setTempBlocked(boolean blocked) {
        this.manager.state.setBlockState(getRepresentative().uid, blocked ? BlockStatus.TEMP_BLOCKED : BlockStatus.TEMP_UNBLOCKED);
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final boolean isSystem() {
        return this.system;
    }

    public final boolean hasChildren() {
        return this.children != null;
    }

    public final boolean isFlagged() {
        return this.flags != 0;
    }

    /**
     * Picks whose uid carries shared state. A lone package uses itself, and a package in a group
     * uses the group's only child if it has exactly one, else the group. A group uses its only
     * child if it has exactly one, else itself. For a group with children a and b, both a and the
     * group resolve to the group.
     */
    public final AppEntry getRepresentative() {
        AppEntry representative;
        if (!hasChildren()) {
            representative = this;
            if (this.parent != null) {
                representative = this.parent.getSingleChild();
                if (representative == null) {
                    representative = this.parent;
                }
            }
        } else {
            representative = getSingleChild();
            if (representative == null) {
                representative = this;
            }
        }
        return representative;
    }

    public final boolean isOnBlockList() {
        return this.manager.state.hasBlockEntry(getRepresentative().uid);
    }

    public final boolean isBlocked() {
        return this.manager.state.isBlockActive(getRepresentative().uid);
    }

    public final boolean shouldShowDialog() {
        return this.manager.state.isPersistent(getRepresentative().uid);
    }

    public final void resetBlock() {
        this.manager.state.setBlockState(getRepresentative().uid, BlockStatus.UNBLOCKED);
    }

    public final void suppressDialog() {
        this.manager.state.markPersistent(getRepresentative().uid);
    }

    public final int[] getUids() {
        return this.uids;
    }

    /**
     * Returns a package entry's own name; for a group, the first flagged child's name, else the
     * first child's name, else null when the group has no children.
     */
    public final String getDisplayName() {
        String packageName = null;
        if (this.children == null) {
            return this.packageName;
        }
        for (int i = 0; i < this.children.size(); i++) {
            AppEntry child = (AppEntry) this.children.get(i);
            if (child.isFlagged()) {
                return child.packageName;
            }
        }
        if (!this.children.isEmpty()) {
            packageName = ((AppEntry) this.children.get(0)).packageName;
        }
        return packageName;
    }
}
