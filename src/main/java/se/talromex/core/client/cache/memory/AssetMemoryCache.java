/*
 * Keeps assets and asset types in two synchronized in-memory lists and implements the AssetCache
 * lookups and updates over them. Lookups scan a list from the start while holding that list's
 * monitor, because iterating a synchronized list is not covered by its per-call locking. Updates
 * go through merge and mergeType, which replace an entry matched by UUID in place and append
 * unknown ones; merge also drops an asset whose incoming copy is flagged deleted. clear resets
 * lastModified and the asset list but keeps the types, which only clearTypes empties.
 */
package se.talromex.core.client.cache.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.cache.AssetCache;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.AssetType;
import se.talromex.restclient.RestClient;

public class AssetMemoryCache extends AssetCache {
	/**
	 * Both lists are final and wrapped by Collections.synchronizedList, so single calls such as
	 * add, remove and size lock on the list itself, and the compound scans below synchronize on
	 * the same object.
	 */
	private final List<Asset> assets = Collections.synchronizedList(new ArrayList<Asset>());
	private final List<AssetType> assetTypes = Collections.synchronizedList(new ArrayList<AssetType>());
    
    public AssetMemoryCache(RestClient restClient) {
    	super(restClient);		
	}

	/**
	 * Matches on UUID, not id: a cached asset with the same UUID is replaced at its position, or
	 * removed if the incoming one is deleted. Example: with A(uuid x) cached, merging a deleted
	 * asset with uuid x removes A and returns the deleted argument. Returns the argument itself,
	 * or null for null input.
	 */
	@Override
	public Asset merge(final Asset asset) {
		if(asset == null)
        	return null;
		synchronized (assets) {
	        boolean found = false;
	        for(ListIterator<Asset> iter = assets.listIterator(); iter.hasNext(); ) {
	        	Asset a = iter.next();
	        	if(a.getUuid().equals(asset.getUuid())) {
	                found = true;
	        		if(asset.isDeleted())
	        			iter.remove();
	        		else
	        			iter.set(asset);
	        		// Only the first UUID match is handled; the scan stops here.
	        		break;
	        	}
	        }
	        // A deleted asset that was never cached is ignored rather than inserted.
	        if(!found && !asset.isDeleted())
	        	assets.add(asset);
		}
		return asset;
	}

	@Override
	public void remove(Asset asset) {
    	assets.remove(asset);
	}
	
	@Override
	public Asset getById(final long id) {
		// NOTE: must be synchronized when iterating
		synchronized (assets) {
	        for(Asset a : assets)
	            if (a.getId()!=null && a.getId().equals(id))
	            	return a;
		}
		return null;
	}
	
	@Override
	public Asset getByUuid(String uuid) {
		// NOTE: must be synchronized when iterating
		synchronized (assets) {
	        for(Asset a : assets)
	            if (a.getUuid()!=null && a.getUuid().equals(uuid))
	            	return a;
		}
		return null;
	}
	
	/**
	 * Unlike the id and UUID lookups, this collects every asset with the number into a new list,
	 * which is empty when none match.
	 */
	@Override
	public List<Asset> findByAssetNo(final String assetNo) {
		// NOTE: must be synchronized when iterating
        List<Asset> rc = new ArrayList<>();
		synchronized (assets) {
	        for(Asset a : assets)
	            if (a.getAssetNo()!=null && a.getAssetNo().equals(assetNo))
	            	rc.add(a);
		}
        return rc;
	}
	
	@Override
	public AssetType getTypeById(final Long id) {
		// NOTE: must be synchronized when iterating
		synchronized (assetTypes) {
	        for(AssetType a : assetTypes)
	            if (a.getId()!=null && a.getId().equals(id))
	            	return a;
		}
		return null;
	}

	@Override
	public AssetType getTypeByUuid(final String uuid) {
		// NOTE: must be synchronized when iterating
		synchronized (assetTypes) {
	        for(AssetType a : assetTypes)
	            if (a.getUuid()!=null && a.getUuid().equals(uuid))
	            	return a;
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		return assets.size() == 0;
	}

	@Override
	public int size() {
		return assets.size();
	}

	@Override
	public void clear() {
		this.lastModified = null;
		assets.clear();
	}

	@Override
	public void addAll(final List<Asset> list) {
		assets.addAll(list);
	}
	
	/**
	 * Returns the live synchronized list, not a copy; iterate it only while synchronized on it, as
	 * the lookups here do.
	 */
	public List<Asset> getAssets() {
		return assets;
	}
	
	/**
	 * The list object stays the same, so references already handed out by getAssets see the new
	 * contents.
	 */
	public void setAssets(final List<Asset> assets) {
		this.assets.clear();
		this.assets.addAll(assets);
	}

	@Override
	public void clearTypes() {
		assetTypes.clear();
	}

	@Override
	public void addTypes(final List<AssetType> types) {
		assetTypes.addAll(types);
		
	}
	
	/**
	 * The match goes through getTypeByUuid, whose lock on assetTypes re-enters the monitor already
	 * held here. Unlike asset merge, the incoming type always ends up in the list.
	 */
	@Override
	public AssetType mergeType(final AssetType assetType) {
		if(assetType == null)
        	return null;
		
		synchronized (assetTypes) {
		final AssetType t = getTypeByUuid(assetType.getUuid());
		if(t!=null) {
			// indexOf runs before remove so the replacement keeps the old entry's position.
			int index = assetTypes.indexOf(t);
			assetTypes.remove(t);
			assetTypes.add(index, assetType);
		} else
			assetTypes.add(assetType);
		}
		
		return assetType;
	}
	
	@Override
	public void removeType(final AssetType assetType) {
		assetTypes.remove(assetType);
	}
	
	public List<AssetType> getTypes() {
		return assetTypes;
	}

	
}
