/*
 * Keeps a per-account SQLite copy of assets and asset types behind the AssetCache interface. Each
 * row stores the full object as JSON, which the lookup methods read back. It also stores
 * copied-out columns for filtering, sorting and list display, which the Cursor methods return with
 * id aliased as _id for Android list adapters. Writes are keyed by uuid: merge updates an existing
 * row or inserts a new one, and removes the row of an asset flagged deleted. The constructor names
 * the database file after the credentials name and service URI, and empties the cache when the
 * schema version changed.
 */
package net.talromex.android.core.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.List;

import net.talromex.android.common.util.DbUtils;

import se.talromex.common.AssetState;
import se.talromex.common.Formatting;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.AssetCache;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.AssetType;

/**
 * Cache all assets on sqlite.
 */
public class AssetSqliteCache extends AssetCache {

    private SQLiteDatabase db;
    private AssetSqliteHelper dbHelper;
    private CoreClient coreClient;
    /**
     * Leaves class properties out of the JSON; the deserializers below instead bind the root
     * explicitly to Asset or AssetType.
     */
    private JSONSerializer serializer = new JSONSerializer().exclude("*.class");
    private JSONDeserializer<Asset> deserializer = new JSONDeserializer<Asset>().use(null, Asset.class);
    private JSONDeserializer<AssetType> typeDeserializer = new JSONDeserializer<AssetType>().use(null, AssetType.class);

    public AssetSqliteCache(Context context, CoreClient coreClient) {
        super(coreClient.getRestClient());

        this.coreClient = coreClient;

        // Credentials "user1" and a service URI whose hashCode is -42 give "user1_-42", and the
        // helper opens the file "asset.db.user1_-42". A null credentials name uses "nouser", so
        // each account and server pair gets its own file.
        String dbName = (coreClient.getCredentialsName() != null ? coreClient.getCredentialsName() : "nouser") +
                "_" + coreClient.getServiceUri().hashCode();
        Log.d("CDN.assetsql", "Asset cache with account name " + dbName);

        dbHelper = new AssetSqliteHelper(context, dbName);
        // Opening the database runs onCreate or onUpgrade as needed, so isUpgraded is only
        // meaningful after this call.
        db = dbHelper.getWritableDatabase();

        // The tables were just recreated empty; clear also resets the inherited totalCount,
        // lastFetchTime and lastModified.
        if (dbHelper.isUpgraded()) {
            Log.i("CDN.assetsql", "Database was upgraded");
            this.clear();
            this.clearTypes();
        }
    }

    /**
     * In SQLite "x is null" sorts false before true, so rows with no type name or asset number
     * come after those with one.
     */
    private static final String orderClause = " order by assetTypeName is null, assetTypeName, assetNo is null, assetNo, name";

    /**
     * The filter text is wrapped in % and bound five times, matching it anywhere in the name,
     * asset number, both subtitles or contact name.
     */
    public Cursor getSearchFilterCursor(List<AssetState> assetStateList, String searchFilter) {
        String query = "select id as _id, * from asset where (1 = 1)"
                + stateClause(assetStateList)
                + (" and (name like ? or assetNo like ? or subTitle like ? or subTitle2 like ? or contactName like ?)")
                + " order by assetTypeName is null, assetTypeName, assetNo is null, assetNo, name";

        return db.rawQuery(query, new String[] {
            "%" + searchFilter + "%", "%" + searchFilter + "%",
            "%" + searchFilter + "%", "%" + searchFilter + "%",
            "%" + searchFilter + "%"
        });
    }

    public Cursor getCursor(List<AssetState> assetStateList) {
        return getCursor(assetStateList, null, null);
    }

    /**
     * clause is appended as raw SQL after " and ", and args must fill its placeholders in order; a
     * null or empty clause filters by state alone.
     */
    public Cursor getCursor(List<AssetState> assetStateList, String clause, String[] args) {
        String query = "select id as _id, * from asset where (1 = 1)"
                + stateClause(assetStateList);

        if (clause != null && clause.length() > 0) {
            query += " and " + clause;
        }

        query += orderClause;

        return db.rawQuery(query, args);
    }

    /**
     * Returns "" for a null or empty list, meaning no state filter. Otherwise, [INITIAL] gives "
     * and (state is null or state in ('INITIAL'))", so rows stored with no state count as INITIAL.
     * Null entries are removed from the caller's own list before joining.
     */
    private String stateClause(List<AssetState> assetStateList) {

        String retval = "";

        if (assetStateList != null && !assetStateList.isEmpty()) {
            retval += " and (";
            if (assetStateList.contains(AssetState.INITIAL)) {
                retval += "state is null or ";
            }
            assetStateList.remove(null);
            retval += 	 "state in ('" + Formatting.join(assetStateList, "','") + "')";
            retval += ")";
        }

        return retval;
    }

    @Override
    protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
        // The cursors are queries, not state: saving them would run them.
        return super.parameterizeSerializer(serializer).exclude("typesCursor", "vehicleTypesCursor", "typesWithLocationCursor");
    }

    public Cursor getTypesCursor() {
        String query = "select id as _id, * from type"
                + " order by name";

        return db.rawQuery(query, null);
    }

    /**
     * vehicle holds 1 or 0, as written by getTypeValues.
     */
    public Cursor getVehicleTypesCursor() {
        String query = "select id as _id, * from type"
                + " where vehicle = 1";

        return db.rawQuery(query, null);
    }

    /**
     * Returns one row per distinct type id, name and group among assets that have both
     * coordinates; a type seen under two groups gives two rows with the same _id.
     */
    public Cursor getTypesWithLocationCursor() {
        String query = "select distinct assetTypeId as _id, assetTypeName, groupId from asset"
                + " where lat is not null and lon is not null";

        return db.rawQuery(query, null);
    }

    @Override
    public List<Asset> findByAssetNo(String assetNo) {
        List<Asset> assets;
        // Asset numbers are not unique in this table, so every matching row is deserialized into
        // the list; no match gives an empty list.
        Cursor cursor = db.query(AssetSqliteHelper.ASSET_TABLE_NAME, new String[] {"json"}, "assetNo = ?",
                new String[]{assetNo}, null, null, null, null);

        try {
            assets = new ArrayList<Asset>();
            if (cursor.moveToFirst()) {
                do {
                    assets.add(deserializer.deserialize(cursor.getString(0), Asset.class));
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return assets;
    }

    @Override
    public AssetType getTypeById(Long id) {
        if (id == null) {
            return null;
        }
        AssetType assetType = null;
        Cursor cursor = db.query(AssetSqliteHelper.TYPE_TABLE_NAME, new String[] {"json"}, "id = ?",
                new String[]{Long.toString(id)}, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                assetType = typeDeserializer.deserialize(cursor.getString(0), AssetType.class);
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return assetType;
    }

    @Override
    public AssetType getTypeByUuid(String uuid) {
        if (uuid == null) {
            return null;
        }
        AssetType assetType = null;
        Cursor cursor = db.query(AssetSqliteHelper.TYPE_TABLE_NAME, new String[] {"json"}, "uuid = ?",
                new String[]{uuid}, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                assetType = typeDeserializer.deserialize(cursor.getString(0), AssetType.class);
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return assetType;
    }

    @Override
    public void clearTypes() {
        db.delete(AssetSqliteHelper.TYPE_TABLE_NAME, null, null);
    }

    @Override
    public void addTypes(List<AssetType> assetTypeList) {
        for (AssetType assetType: assetTypeList) {
            db.insert(AssetSqliteHelper.TYPE_TABLE_NAME, null,
                    getTypeValues(assetType));
        }
    }

    @Override
    public AssetType mergeType(AssetType assetType) {
        // Looks up by uuid only to choose between update and insert; either way every column, json
        // included, is rewritten from assetType.
        Cursor cursor = db.query(AssetSqliteHelper.TYPE_TABLE_NAME, new String[] {"json"}, "uuid = ?",
                new String[]{assetType.getUuid()}, null, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                db.update(AssetSqliteHelper.TYPE_TABLE_NAME,
                        getTypeValues(assetType),
                        "uuid = ?",
                        new String[]{assetType.getUuid()});
            }
            else {
                db.insert(AssetSqliteHelper.TYPE_TABLE_NAME, null,
                        getTypeValues(assetType));
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return assetType;
    }

    @Override
    public void removeType(AssetType assetType) {
        db.delete(AssetSqliteHelper.TYPE_TABLE_NAME, "uuid = ?", new String[]{assetType.getUuid()});
    }

    @Override
    public Asset getById(long id) {

        // The id column is a plain INTEGER, not a key, so the first row the query returns is used.
        Cursor cursor = db.query(AssetSqliteHelper.ASSET_TABLE_NAME, new String[]{"json"}, "id = ?",
                new String[]{Long.toString(id)}, null, null, null, null);

        try {
            return cursor.moveToFirst() ? deserializer.deserialize(cursor.getString(0), Asset.class) : null;
        }
        finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public Asset getByUuid(String uuid) {

        if (uuid == null) return null;

        Asset asset = null;
        Cursor cursor = db.query(AssetSqliteHelper.ASSET_TABLE_NAME, new String[]{"json"}, "uuid = ?",
                new String[]{uuid}, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                asset = deserializer.deserialize(cursor.getString(0), Asset.class);
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return asset;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public int size() {
        int size;
        // count(*) always yields exactly one row, so the value is read without checking
        // moveToFirst.
        Cursor cursor = db.rawQuery("select count(*) from " + AssetSqliteHelper.ASSET_TABLE_NAME, null);
        try {
            cursor.moveToFirst();
            size = cursor.getInt(0);
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return size;
    }

    @Override
    public void clear() {
        // Deletes every asset row and resets the inherited totalCount, lastFetchTime and
        // lastModified; asset types stay until clearTypes.
        totalCount = null;
        db.delete(AssetSqliteHelper.ASSET_TABLE_NAME, null, null);
        lastFetchTime = 0L;
        lastModified = null;
    }

    @Override
    public void addAll(List<Asset> assets) {
        // Handles each asset through merge, so deleted assets in the list remove their rows and
        // the others are updated or inserted.
        for (Asset asset: assets) {
            merge(asset);
        }
    }

    @Override
    public Asset merge(Asset asset) {
        // Removes a deleted asset by uuid; the passed object is returned whether it was removed or
        // stored.
        if (asset.isDeleted()) {
            db.delete(AssetSqliteHelper.ASSET_TABLE_NAME, "uuid = ?", new String[]{asset.getUuid()});
        }
        else {
            Cursor cursor = db.query(AssetSqliteHelper.ASSET_TABLE_NAME, new String[] {"json"}, "uuid = ?",
                    new String[]{asset.getUuid()}, null, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    db.update(AssetSqliteHelper.ASSET_TABLE_NAME, getValues(asset), "uuid = ?", new String[]{asset.getUuid()});
                }
                else {
                    db.insert(AssetSqliteHelper.ASSET_TABLE_NAME, null, getValues(asset));
                }
            }
            finally {
                if (cursor != null) cursor.close();
            }

        }
        return asset;
    }

    /**
     * Writes a value for each of the 20 columns of the asset table, with absent state, location
     * and contact as explicit NULL, so an update leaves no stale values.
     */
    private ContentValues getValues(Asset asset) {
        ContentValues values = new ContentValues();
        values.put("id", asset.getId());
        values.put("uuid", asset.getUuid());
        values.put("assetTypeId", asset.getAssetTypeId());
        values.put("assetTypeUuid", asset.getAssetTypeUuid());
        values.put("assetTypeName", asset.getAssetTypeName());
        values.put("creatorId", asset.getCreatorId());
        values.put("groupId", asset.getGroupId());
        values.put("customerUuid", asset.getCustomerUuid());
        values.put("customerProjectUuid", asset.getCustomerProjectUuid());
        values.put("name", asset.getName());
        values.put("assetNo", asset.getAssetNo());

        if (asset.getState() != null) {
            // Stores the state as its toString text, which AssetListEntry.fromCursor turns back
            // with AssetState.valueOf.
            values.put("state", asset.getState().toString());
        }
        else {
            values.putNull("state");
        }

        if (asset.getLocation() != null) {
            DbUtils.putDoubleOrNull(values, "lat", asset.getLocation().getLatitude());
            DbUtils.putDoubleOrNull(values, "lon", asset.getLocation().getLongitude());
            values.put("placeName", asset.getLocation().getPlaceName());
            values.put("accuracy", asset.getLocation().getAccuracy());
        }
        else {
            values.putNull("lat");
            values.putNull("lon");
            values.putNull("placeName");
            values.putNull("accuracy");
        }

        // Builds the same subtitle text as AssetListEntry.fromAsset, so rows read by fromCursor
        // match it, e.g. "North: Phase 2".
        String subTitle = asset.getCustomerName() != null ? asset.getCustomerName() : "";
        if (asset.getCustomerProjectName() != null) {
            subTitle += ": " + asset.getCustomerProjectName();
        }
        values.put("subTitle", subTitle);

        String subTitle2 = "";
        if (asset.getLocation() != null && asset.getLocation().getPlaceName() != null &&
                    asset.getLocation().getPlaceName().trim().length() > 0) {
            subTitle2 += asset.getLocation().getPlaceName();
        }
        if (asset.getLocationDescription() != null &&
                asset.getLocationDescription().trim().length() > 0) {
            subTitle2 += (subTitle2.length() > 0 ? " - " : "") + asset.getLocationDescription();
        }
        values.put("subTitle2", subTitle2);

        if (asset.getJobContact() != null && asset.getJobContact().getName() != null) {
            values.put("contactName", asset.getJobContact().getName());
        }
        else {
            values.putNull("contactName");
        }

        // This column is the only one the lookup methods deserialize; the other columns serve
        // queries and list display.
        values.put("json", serializer.deepSerialize(asset));

        return values;
    }

    private ContentValues getTypeValues(AssetType assetType) {
        ContentValues values = new ContentValues();
        values.put("id", assetType.getId());
        values.put("uuid", assetType.getUuid());
        values.put("creatorId", assetType.getCreatorId());
        values.put("groupId", assetType.getGroupId());
        values.put("name", assetType.getName());
        // Stores booleans as 1 or 0, the value getVehicleTypesCursor filters on.
        values.put("vehicle", assetType.isVehicle() ? 1 : 0);
        values.put("usableAsObject", assetType.isUsableAsObject() ? 1 : 0);
        values.put("usableAsResource", assetType.isUsableAsResource() ? 1 : 0);

        values.put("json", serializer.deepSerialize(assetType));

        return values;
    }

    @Override
    public void remove(Asset asset) {
        db.delete(AssetSqliteHelper.ASSET_TABLE_NAME, "uuid = ?", new String[]{asset.getUuid()});
    }

}
