/*
 * Keeps a client-side cache of assets in step with the REST service under /core/asset, and does
 * the same for asset types. Assets are either paged 100 at a time for display or pulled in full in
 * batches of 500. Full fetches clear the cache and reload it, while incremental ones ask only for
 * assets modified since the newest lastModified seen so far and merge them in. Save, delete and
 * geocode calls update the local cache alongside the server request, and the queued variants
 * change the cache first and then hand the request to the client's queue methods. Type storage is
 * left to subclasses through the abstract type methods. Static helpers issue the same requests
 * without touching any cache.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.AssetType;
import se.talromex.core.client.entities.AvailabilityAsset;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public abstract class AssetCache extends GenericPersistentCache<Asset> implements PaginatedCache<Asset> {
    /**
     * Batch size for the full and incremental fetch loops, which stop at the first batch smaller
     * than this. For example, 1200 assets take requests at offsets 0, 500 and 1000, and the last
     * request returns 200, ending the loop.
     */
    private static final long limit = 500;
    /**
     * Page size for the paginated API; fetchPage derives offsets from it and getTotalPages derives
     * page counts from it.
     */
    private static final int pageSize = 100;
    /**
     * Shared by all instances and by every asset save, so the excluded fields are left out of
     * request bodies. setJsonSerializer replaces it for every instance at once.
     */
    private static JSONSerializer jsonSerializer = new JSONSerializer()
            .exclude("*.class", "id", "creatorId", "creationTimeStamp", "deleted", "template", "assetTypeId",
                     "customerId", "customerProjectId");
    /**
     * Kept for type saves, but only the static saveType applies it.
     */
    private static JSONSerializer typeJsonSerializer = new JSONSerializer()
            .exclude("*.class", "id", "creatorId", "creationTimeStamp", "deleted", "template", "assetTypeId",
                     "customerId", "customerProjectId");
    /**
     * Last page that returned assets. It is 0 before any page has loaded and after an empty page;
     * fetchNextPage requests the page after it.
     */
    private int currentPage;
    /**
     * Newest asset modification time seen in any fetched batch, used as the since value of
     * incremental fetches; null makes a refresh fall back to a full reload.
     */
    protected Date lastModified;
    protected Long totalCount;
    /**
     * Epoch milliseconds of the last count fetch; 0 means never, which getTotalCountAge reports as
     * Long.MAX_VALUE.
     */
    protected long totalCountFetchTime;
    /**
     * Epoch milliseconds when fetchTypes last started or finished; 0 means types were never
     * fetched.
     */
    protected long typesFetchTime;
    private RestClient restClient;

    public AssetCache(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public Long fetchTotalCount() throws RestClientException {
        // The count endpoint answers with plain text, which is trimmed before parsing; a
        // non-numeric body throws NumberFormatException out of this method.
        String text = restClient.resource("/core/asset").path("count").get(String.class);
        // A null body leaves totalCount null, so getTotalPages returns null as well.
        if (text != null)
            totalCount = Long.parseLong(text.trim());
        else
            totalCount = null;
        totalCountFetchTime = System.currentTimeMillis();
        return totalCount;
    }

    @Override
    public List<Asset> fetchFirstPage() throws RestClientException {
        return fetchPage(1);
    }

    @Override
    public List<Asset> fetchNextPage() throws RestClientException {
        // After an empty page currentPage is 0, so this asks for page 1 again.
        return fetchPage(currentPage + 1);
    }

    public List<Asset> fetchPage(int pageNumber) throws RestClientException {
        // The time is stamped both before and after the request, so a request that throws still
        // leaves the start time recorded.
        lastFetchTime = System.currentTimeMillis();
        // The offset is computed in long so large page numbers cannot overflow int; page 3 gives
        // limit 100 and offset 200.
        List<Asset> assets = fetch(restClient, (long) pageSize, (pageNumber - 1) * (long) pageSize, null);
        if (assets != null) {
            for (Asset asset: assets)
                merge(asset);
            updateLastModified(assets);
            // An empty page resets the page counter to 0 rather than advancing it.
            currentPage = assets.isEmpty() ? 0 : pageNumber;
        }
        lastFetchTime = System.currentTimeMillis();
        return assets;
    }

	@Override
    public List refresh() throws RestClientException {
        return fetch(true);
    }

    public List<Asset> fetch() throws RestClientException {
        return fetch(false);
    }

	/**
	 * Returns only the batch from the last request, not every asset; the full set is what ends up
	 * in the cache.
	 */
	public List<Asset> fetch(boolean incremental) throws RestClientException {
        lastFetchTime = System.currentTimeMillis();
        List<Asset> assets;
        long offset = 0;
        
        // Incremental mode needs a watermark, so without one a requested refresh does a full
        // reload.
        boolean incremental_fetch = incremental && lastModified != null;
		
        if (incremental_fetch) {
            // The since value is captured once because updateLastModified advances lastModified
            // inside the loop. Changing the filter partway through would shift the result set
            // under the offsets already used.
            Date since = lastModified;
            do {
                assets = fetch(restClient, limit, offset, since);
                if (assets != null) {
                    for (Asset asset: assets)
                        merge(asset);
                    updateLastModified(assets);
                    // The loop ends on a short batch or a null response. A final batch that is
                    // exactly full costs one more request, which comes back empty.
                    offset += limit;
                }
            } while (assets != null && assets.size() == limit);
        } else {
            offset = 0;
            do {
                assets = fetch(restClient, limit, offset, null);
                if (assets != null) {
                    // The cache is cleared only once the first batch has arrived, so a null first
                    // response or a thrown exception leaves the old contents in place; later
                    // batches are appended.
                    if (offset == 0)
                        clear();
                    addAll(assets);
                    updateLastModified(assets);
                    offset += limit;
                }
            } while (assets != null && assets.size() == limit);
        }
        lastFetchTime = System.currentTimeMillis();
        return assets;
    }

    /**
     * Advances the watermark to the largest non-null lastModified in the batch. It never moves
     * backwards, and assets without a timestamp are skipped.
     */
    private void updateLastModified(List<Asset> assets) {
        for (Asset asset: assets) {
            if (asset.getLastModified() != null)
                if (lastModified == null || asset.getLastModified().getTime() > lastModified.getTime())
                    lastModified = asset.getLastModified();
        }
    }

    /**
     * Builds the list query, adding each parameter only when it is non-null; modified is sent as
     * epoch milliseconds. No cache is touched.
     */
    public static List<Asset> fetch(RestClient restClient, Long limit, Long offset, Date lastModified)
        throws RestClientException
    {
        RestResource resource = restClient.resource("/core/asset").json();
        if (limit != null)
            resource.queryParam("limit", limit);
        if (offset != null)
            resource.queryParam("offset", offset);
        if (lastModified != null)
            resource.queryParam("modified", lastModified.getTime());
        return (ArrayList<Asset>) resource.get(ArrayList.class, Asset.class);
    }

    public static Asset fetch(RestClient restClient, String uuid) throws RestClientException {
        return restClient.resource("/core/asset").path(uuid).get(Asset.class);
    }

    /**
     * Unlike the static variant, this merges the fetched asset into this cache.
     */
    public Asset fetch(String uuid) throws RestClientException {
        Asset asset = restClient.resource("/core/asset").path(uuid).get(Asset.class);
        merge(asset);
        return asset;
    }

    /**
     * Search results are returned as they are and are not merged into the cache.
     */
    public List<Asset> search(String searchString) throws RestClientException {
        return restClient.resource("/core/asset").path("search").queryParam("q", searchString).get(
                ArrayList.class, Asset.class);
    }

    public Asset save(Asset asset) throws RestClientException {
        return save(asset, false);
    }

    /**
     * With geocode set, an empty-valued geocode query parameter is added to the PUT. The asset
     * returned by the server, not the argument, is merged and returned.
     */
    public Asset save(Asset asset, boolean geocode) throws RestClientException {
        RestResource resource = restClient.resource("/core/asset");
        if (geocode)
            resource.queryParam("geocode", "");
        resource.setJsonSerializer(jsonSerializer);
        asset = resource.path(asset.getUuid()).put(Asset.class, asset);
        merge(asset);
        return asset;
    }

	public void queueSave(Asset asset) throws RestClientException {
		queueSave(asset, false);
	}

    /**
     * The asset is merged before the request is queued, so the cache shows the change before the
     * server has it.
     */
    public void queueSave(Asset asset, boolean geocode) throws RestClientException {
        merge(asset);
        RestResource resource = restClient.resource("/core/asset");
        if (geocode)
            resource.queryParam("geocode", "");
        resource.setJsonSerializer(jsonSerializer);
        resource.path(asset.getUuid()).queuePut(asset);
    }

	/**
	 * Local removal happens first and only if the uuid is cached; the delete request is queued
	 * either way.
	 */
	public void queueDelete(String uuid) throws RestClientException {
        Asset asset = getByUuid(uuid);
        if (asset != null)
            remove(asset);
        restClient.resource("/core/asset").path(uuid).queueDelete();
	}
    
	/**
	 * The asset is removed locally before the blocking delete, so if the request throws it is
	 * already gone from the cache.
	 */
	public void delete(String uuid) throws RestClientException {
        Asset asset = getByUuid(uuid);
        if (asset != null)
            remove(asset);
        restClient.resource("/core/asset").path(uuid).delete();
	}
    
	/**
	 * Track points come back as text/plain and are parsed by TrackLocation.trackFromText; from and
	 * to are optional bounds in epoch milliseconds.
	 */
	public List<TrackLocation> fetchTrackForAsset(long assetId, Date from, Date to)
		throws RestClientException
	{
        RestResource resource = restClient.resource("/core/track").
                path("asset").path(Long.toString(assetId)).accept("text/plain");
        if (from != null)
            resource.queryParam("from", from.getTime());
        if (to != null)
            resource.queryParam("to", to.getTime());
		return TrackLocation.trackFromText(resource.get(String.class));
	}
    
	/**
	 * Lists the project's assets that have attached assets, paged by the optional limit and
	 * offset; no cache is touched.
	 */
	public static List<Asset> fetchAssetsWithAttachedAssets(RestClient restClient, String projectUuid, Long limit,
                                                            Long offset)
		throws RestClientException
	{
        RestResource resource = restClient.resource("/core/asset").path("group").path(projectUuid).
                                               path("assetswithattachedassets");
        if (limit != null)
            resource.queryParam("limit", limit);
        if (offset != null)
            resource.queryParam("offset", offset);
        resource.setJsonSerializer(jsonSerializer);
        return (ArrayList<Asset>) resource.get(ArrayList.class, Asset.class);
	}

    /**
     * Posts a location for the asset and returns the updated asset from the server without caching
     * it.
     */
    public static Asset postLocation(RestClient restClient, String uuid, Location location)
        throws RestClientException
    {
        return restClient.resource("/core/asset").path(uuid).path("location").post(Asset.class, location);
    }

    public static RestResponse deleteLocation(RestClient restClient, String uuid)
        throws RestClientException
    {
        return restClient.resource("/core/asset").path(uuid).path("location").delete();
    }

    /**
     * Pages through types in batches of 500, the same way as the full asset fetch: the subclass's
     * type store is cleared on the first non-null batch, and each batch is then added. Only the
     * last batch is returned, and typesFetchTime is stamped at the start and at the end.
     */
    public List<AssetType> fetchTypes() throws RestClientException {
        typesFetchTime = System.currentTimeMillis();
        long offset = 0;
        List<AssetType> assetTypes;
        do {
            assetTypes = fetchTypes(restClient, limit, offset);
            if (assetTypes != null) {
                if (offset == 0)
                    clearTypes();
                addTypes(assetTypes);
                offset += limit;
            }
        } while (assetTypes != null && assetTypes.size() == limit);
        typesFetchTime = System.currentTimeMillis();
        return assetTypes;
     }

    public static List<AssetType> fetchTypes(RestClient restClient, Long limit, Long offset)
        throws RestClientException
    {
        RestResource resource = restClient.resource("/core/asset").path("type");
        if (limit != null)
            resource.queryParam("limit", limit);
        if (offset != null)
            resource.queryParam("offset", offset);
        return (ArrayList<AssetType>) resource.get(ArrayList.class, AssetType.class);
    }

    /**
     * Saves with the resource's default serializer rather than typeJsonSerializer, and merges the
     * returned type through the subclass.
     */
    public AssetType saveType(AssetType assetType) throws RestClientException {
        assetType = restClient.resource("/core/asset").path("type").path(assetType.getUuid()).put(
             AssetType.class, assetType);
        mergeType(assetType);
        return assetType;
    }

    public static AssetType saveType(RestClient restClient, AssetType assetType)
        throws RestClientException
    {
        RestResource resource = restClient.resource("/core/asset").path("type");
        resource.setJsonSerializer(typeJsonSerializer);
        return resource.path(assetType.getUuid()).put(AssetType.class, assetType);
    }

    /**
     * The type is merged locally before its PUT is queued.
     */
    public void queueSaveType(AssetType assetType) throws RestClientException {
        mergeType(assetType);
        restClient.resource("/core/asset").path("type").path(assetType.getUuid()).queuePut(assetType);
    }

    public void queueDeleteType(String uuid) throws RestClientException {
        AssetType assetType = getTypeByUuid(uuid);
        if (assetType != null)
            removeType(assetType);
        restClient.resource("/core/asset").path("type").path(uuid).queueDelete();
    }

    public static Asset save(RestClient restClient, Asset asset) throws RestClientException {
        return save(restClient, asset, false);
    }

    /**
     * Static save with no cache update; setting silent adds silent=true to the query.
     */
    public static Asset save(RestClient restClient, Asset asset, boolean silent) throws RestClientException {
        RestResource resource = restClient.resource("/core/asset");
        resource.setJsonSerializer(jsonSerializer);
        if (silent)
            resource.queryParam("silent", "true");
        return resource.path(asset.getUuid()).put(Asset.class, asset);
    }

	/**
	 * Undelete is a PUT with no body to the asset's undelete path.
	 */
	public static RestResponse undelete(RestClient restClient, String uuid)
		throws RestClientException
	{
        return restClient.resource("/core/asset").path(uuid).path("undelete").put();
	}

    /**
     * from and to must be non-null, because both are read as epoch milliseconds; the uuid is
     * joined into the path string.
     */
    @SuppressWarnings("unchecked")
	public AvailabilityAsset fetchAvailabilityAssetByAsset(String uuid, Date from, Date to)
        throws RestClientException
    {
        RestResource resource = restClient.resource("/core/asset").path("availability/" + uuid);
        resource.queryParam("from", from.getTime());
        resource.queryParam("to", to.getTime());
        return resource.get(AvailabilityAsset.class);
    }

    /**
     * Uses the same range rules as the single-asset lookup, but for an asset type, and returns a
     * list.
     */
    @SuppressWarnings("unchecked")
	public List<AvailabilityAsset> fetchAvailabilityAssetsByAssetType(String uuid, Date from, Date to)
        throws RestClientException
    {
        RestResource resource = restClient.resource("/core/asset").path("availability/type/" + uuid);
        resource.queryParam("from", from.getTime());
        resource.queryParam("to", to.getTime());
        return resource.get(ArrayList.class, AvailabilityAsset.class);
    }

    public AvailabilityAsset fetchAvailabilityAssetByAdjacent(String uuid, Date from, Date to)
        throws RestClientException
    {
        RestResource resource = restClient.resource("/core/asset").path("availability/adjacent/" + uuid);
        resource.queryParam("from", from.getTime());
        resource.queryParam("to", to.getTime());
        return resource.get(AvailabilityAsset.class);
    }

	public static List<Asset> fetchAssetsbyType(RestClient restClient, String uuid, Long limit, Long offset)
		throws RestClientException
	{
        RestResource resource = restClient.resource("/core/asset").path("bytype/" + uuid);
        if (limit != null)
            resource.queryParam("limit", limit);
        if (offset != null)
            resource.queryParam("offset", offset);

        return (ArrayList<Asset>) resource.get(ArrayList.class, Asset.class);
	}

    /**
     * Asks the server to geocode the asset. Only a non-null result is written into the given asset
     * and merged; otherwise the asset is left untouched.
     */
    public Location geocode(Asset asset) throws RestClientException {
        Location location = restClient.resource("/core/asset").path(asset.getUuid()).
                                      path("location/geocode").post(Location.class);
        if (location != null) {
            asset.setLocation(location);
            merge(asset);
        }
        return location;
    }

    /**
     * Returns Long.MAX_VALUE when types were never fetched, so any maximum-age check treats them
     * as stale.
     */
    public final long getTypesAge() {
        return typesFetchTime == 0 ? Long.MAX_VALUE : (System.currentTimeMillis() - typesFetchTime);
    }

    public long getTypesFetchTime() {
        return typesFetchTime;
    }

    public void setTypesFetchTime(long typesFetchTime) {
        this.typesFetchTime = typesFetchTime;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public long getTotalCountAge() {
        return totalCountFetchTime == 0 ? Long.MAX_VALUE : (System.currentTimeMillis() - totalCountFetchTime);
    }

	public long getTotalCountFetchTime() {
		return totalCountFetchTime;
	}

	public void setTotalCountFetchTime(long totalCountFetchTime) {
		this.totalCountFetchTime = totalCountFetchTime;
	}

    /**
     * Rounds up: 250 assets at 100 per page give 3 pages, and a count of 0 gives 0. Returns null
     * until a count has been fetched.
     */
    public Integer getTotalPages() {
        if (totalCount == null)
            return null;
        else
            return (int) Math.ceil((double) totalCount / pageSize);
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public static JSONSerializer getJsonSerializer() {
        return jsonSerializer;
    }

    public static void setJsonSerializer(JSONSerializer jsonSerializer) {
        AssetCache.jsonSerializer = jsonSerializer;
    }

    public static JSONSerializer getTypeJsonSerializer() {
        return typeJsonSerializer;
    }

    public static void setTypeJsonSerializer(JSONSerializer typeJsonSerializer) {
        AssetCache.typeJsonSerializer = typeJsonSerializer;
    }

	/**
	 * Type storage belongs to subclasses. fetchTypes calls clearTypes and then addTypes, while the
	 * save, queue and delete type methods call mergeType, getTypeByUuid and removeType.
	 */
	public abstract void addTypes(List<AssetType> assetTypes);
	public abstract void clearTypes();
	public abstract List<Asset> findByAssetNo(String assetNo);
	public abstract AssetType getTypeById(Long id);
	public abstract AssetType getTypeByUuid(String uuid);
	public abstract AssetType mergeType(AssetType assetType);
	public abstract void removeType(AssetType assetType);

	public int getPageSize() {
		return pageSize;
	}
}
