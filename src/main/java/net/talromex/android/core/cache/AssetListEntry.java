/*
 * Builds an Asset subclass that carries three display strings. It is filled either from a row of
 * the asset table, as the AssetSqliteCache cursors return it, or from a full Asset. fromAsset
 * derives subtitle and subtitle2 the same way AssetSqliteCache.getValues fills the subTitle and
 * subTitle2 columns, so both routes give the same text for one asset. Both methods fill the
 * receiver and return it for chaining.
 */
package net.talromex.android.core.cache;

import android.database.Cursor;

import net.talromex.android.common.util.DbUtils;

import se.talromex.common.AssetState;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.Location;

/**
 * An asset with extra presentation attributes
 * used for asset lists.
 */
public class AssetListEntry extends Asset {

    String subtitle;
    String subtitle2;
    String contactName;

    /**
     * Expects the columns of "select id as _id, * from asset"; numeric ids and coordinates go
     * through DbUtils helpers instead of Cursor.getLong.
     */
    public AssetListEntry fromCursor(Cursor cursor) {
        setId(DbUtils.getLongOrNull(cursor, "id"));
        setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        setCreatorId(DbUtils.getLongOrNull(cursor, "creatorId"));
        setGroupId(DbUtils.getLongOrNull(cursor, "groupId"));
        setCustomerUuid(cursor.getString(cursor.getColumnIndex("customerUuid")));
        setCustomerProjectUuid(cursor.getString(cursor.getColumnIndex("customerProjectUuid")));
        setAssetTypeId(DbUtils.getLongOrNull(cursor, "assetTypeId"));
        setAssetTypeUuid(cursor.getString(cursor.getColumnIndex("assetTypeUuid")));
        setAssetTypeName(cursor.getString(cursor.getColumnIndex("assetTypeName")));
        setName(cursor.getString(cursor.getColumnIndex("name")));
        setAssetNo(cursor.getString(cursor.getColumnIndex("assetNo")));

        String state = cursor.getString(cursor.getColumnIndex("state"));
        if (state != null) {
            // A stored text that names no AssetState constant makes valueOf throw, and the catch
            // leaves the state as it was.
            try {
                setState(AssetState.valueOf(state));
            }
            catch (Throwable e) {
                // unknown state values are ignored
            }
        }

        subtitle = cursor.getString(cursor.getColumnIndex("subTitle"));
        subtitle2 = cursor.getString(cursor.getColumnIndex("subTitle2"));
        contactName = cursor.getString(cursor.getColumnIndex("contactName"));

        Double lat = DbUtils.getDoubleOrNull(cursor, "lat");
        Double lon = DbUtils.getDoubleOrNull(cursor, "lon");
        String placeName = cursor.getString(cursor.getColumnIndex("placeName"));
        // Creates a Location when any of lat, lon or placeName is set, so an asset with only a
        // place name still gets one with null coordinates; accuracy is not read back.
        if (lat != null || lon != null || placeName != null) {
            setLocation(new Location());
            getLocation().setLatitude(lat);
            getLocation().setLongitude(lon);
            getLocation().setPlaceName(placeName);
        }

        return this;
    }

    public AssetListEntry fromAsset(Asset asset) {
        setId(asset.getId());
        setUuid(asset.getUuid());
        setCreatorId(asset.getCreatorId());
        setGroupId(asset.getGroupId());
        setCustomerUuid(asset.getCustomerUuid());
        setCustomerProjectUuid(asset.getCustomerProjectUuid());
        setAssetTypeId(asset.getAssetTypeId());
        setAssetTypeUuid(asset.getAssetTypeUuid());
        setAssetTypeName(asset.getAssetTypeName());
        setName(asset.getName());
        setAssetNo(asset.getAssetNo());

        setState(asset.getState());

        // Customer "North" with project "Phase 2" gives "North: Phase 2"; a project alone gives ":
        // Phase 2"; with neither, the value stays "".
        subtitle = "";
        if (asset.getCustomerName() != null) {
            subtitle = asset.getCustomerName();
        }
        if (asset.getCustomerProjectName() != null) {
            subtitle += ": " + asset.getCustomerProjectName();
        }

        // Joins place name and location description with " - " when both are non-blank, e.g.
        // "Depot - Gate 3"; a blank part is skipped, so a single non-blank part appears alone.
        subtitle2 = "";
        if (asset.getLocation() != null) {
            setLocation(asset.getLocation());
            if (asset.getLocation().getPlaceName() != null &&
                    asset.getLocation().getPlaceName().trim().length() > 0) {
                subtitle2 += asset.getLocation().getPlaceName();
            }
        }
        if (asset.getLocationDescription() != null &&
                asset.getLocationDescription().trim().length() > 0) {
            subtitle2 += (subtitle2.length() > 0 ? " - " : "") + asset.getLocationDescription();
        }

        if (asset.getJobContact() != null) {
            contactName = asset.getJobContact().getName();
        }

        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSubtitle2() {
        return subtitle2;
    }

    public String getContactName() {
        return contactName;
    }
}
