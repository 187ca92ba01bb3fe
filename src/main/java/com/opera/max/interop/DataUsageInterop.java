/*
 * Keeps per-package and per-name byte totals in two hash maps and carries them across processes as
 * a Parcelable. The add methods look up an entry by name and add to it if it is present. Otherwise
 * they store a new entry only when its first add changed a total, so calls with all-zero counts
 * leave the maps untouched. writeToParcel emits a count and then fixed-layout records for each
 * map. The private constructor reads them back in the same order, skipping records whose name is
 * null or empty or whose counts are negative.
 */
package com.opera.max.interop;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class DataUsageInterop {

    /**
     * Returns 0 for negative input, so -5 becomes 0; the assert only fires when assertions are
     * enabled.
     */
    public static int clampNonNegative(int i) {
        assert i >= 0;
        return i < 0? 0 : i;
    }

    /**
     * Maps null to an empty string so names used as map keys are not null; the assert only fires
     * when assertions are enabled.
     */
    static String orEmpty(String s) {
        assert s != null;
        return s == null ? "" : s;
    }

    public static class PackageUsageCollection implements Parcelable {
        public final Map<String, PackageUsage> packageUsages = new HashMap<String, PackageUsage>();
        public final Map<String, NamedUsage> namedUsages = new HashMap<String, NamedUsage>();

        public PackageUsageCollection() {}

        public final boolean isEmpty() {
            return packageUsages.size() == 0 && namedUsages.size() == 0;
        }

        /**
         * Returns whatever the entry's addUsage reports, so addPackageUsage("a", 0, 0) on an
         * absent name returns false and creates no entry.
         */
        public final boolean addPackageUsage(String packageName, long primaryBytes, long secondaryBytes) {
            packageName = DataUsageInterop.orEmpty(packageName);

            PackageUsage packageUsage = packageUsages.get(packageName);
            if (packageUsage != null) {
                return packageUsage.addUsage(primaryBytes, secondaryBytes);
            }

            PackageUsage packageUsage2 = new PackageUsage(packageName);
            boolean changed = packageUsage2.addUsage(primaryBytes, secondaryBytes);
            if (changed) {
                packageUsages.put(packageName, packageUsage2);
            }
            return changed;
        }

        /**
         * Follows the same pattern as addPackageUsage, but for NamedUsage entries, which also
         * track the extra byte count.
         */
        public final boolean addNamedUsage(String packageName, long primaryBytes, long extraBytes, long secondaryBytes) {
            packageName = DataUsageInterop.orEmpty(packageName);

            NamedUsage namedUsage = namedUsages.get(packageName);
            if (namedUsage != null) {
                return namedUsage.addUsageTotals(primaryBytes, extraBytes, secondaryBytes);
            }

            NamedUsage namedUsage2 = new NamedUsage(packageName);
            boolean changed = namedUsage2.addUsageTotals(primaryBytes, extraBytes, secondaryBytes);
            if (changed) {
                namedUsages.put(packageName, namedUsage2);
            }
            return changed;
        }

        /**
         * Rebuilds a collection through the private Parcel constructor.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public final Object createFromParcel(Parcel parcel) {
                return new PackageUsageCollection(parcel);
            }

            @Override
            public final Object[] newArray(int i) {
                return new PackageUsageCollection[i];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order per record must match the Parcel constructor exactly: name, primary and
         * secondary for packages, then name, primary, extra and secondary for named entries.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(packageUsages.size());
            for (PackageUsage packageUsage : packageUsages.values()) {
                parcel.writeString(packageUsage.getPackageName());
                parcel.writeLong(packageUsage.getPrimaryBytes());
                parcel.writeLong(packageUsage.getSecondaryBytes());
            }
            parcel.writeInt(namedUsages.size());
            for (NamedUsage namedUsage : namedUsages.values()) {
                parcel.writeString(namedUsage.getPackageName());
                parcel.writeLong(namedUsage.getPrimaryBytes());
                parcel.writeLong(namedUsage.getExtraBytes());
                parcel.writeLong(namedUsage.getSecondaryBytes());
            }
        }

        /**
         * Every record's fields are read even when the record is skipped, which keeps the
         * following records aligned; a repeated name replaces the earlier entry.
         */
        private PackageUsageCollection(Parcel parcel) {
            int packageCount = parcel.readInt();
            for (int i = 0; i < packageCount; i++) {
                String packageName = parcel.readString();
                long primaryBytes = parcel.readLong();
                long secondaryBytes = parcel.readLong();

                assert packageName != null && packageName.length() > 0 && primaryBytes >= 0 && secondaryBytes >= 0;

                // This check, not the assert, decides acceptance, so with assertions disabled bad
                // records are dropped without any error.
                if (packageName != null && packageName.length() > 0 && primaryBytes >= 0 && secondaryBytes >= 0) {
                    PackageUsage packageUsage = new PackageUsage(packageName);
                    packageUsage.addUsage(primaryBytes, secondaryBytes);
                    packageUsages.put(packageName, packageUsage);
                }
            }

            int namedCount = parcel.readInt();
            for (int i = 0; i < namedCount; i++) {
                String name = parcel.readString();
                long primaryBytes = parcel.readLong();
                long extraBytes = parcel.readLong();
                long secondaryBytes = parcel.readLong();

                assert name != null && name.length() > 0 && primaryBytes >= 0 && extraBytes >= 0 && secondaryBytes >= 0;

                if (name != null && name.length() > 0 && primaryBytes >= 0 && extraBytes >= 0 && secondaryBytes >= 0) {
                    NamedUsage namedUsage = new NamedUsage(name);
                    namedUsage.addUsageTotals(primaryBytes, extraBytes, secondaryBytes);
                    namedUsages.put(name, namedUsage);
                }
            }
        }
    }
}
