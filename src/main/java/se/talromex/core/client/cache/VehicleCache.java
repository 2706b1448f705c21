/*
 * Caches vehicles from the REST service in a synchronized `vehicles` list, kept apart from a name
 * list and an id-to-name map that are filled from the `/list` endpoint. `refresh` reloads the
 * names and then the full records. Single-vehicle fetches and saves go into `vehicles` through
 * `merge`, which replaces by id in place. Static helpers issue the same requests for callers that
 * hold only a `RestClient`.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.talromex.common.Formatting;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public class VehicleCache extends GenericCache<Vehicle> {

	private final List<Vehicle> vehicles = Collections.synchronizedList(new ArrayList<Vehicle>());
	/**
	 * Filled by `fetchNames` under `synchronized(this)`, together with `vehicleNameIdMap`.
	 * Vehicles without a name are left out of this list but still get a map entry with a null
	 * value.
	 */
	private List<String> vehicleNames = new ArrayList<>();
	private Map<Long, String> vehicleNameIdMap = new HashMap<>();
	private RestClient restClient;
	private List<Long> includedGroupIds;
	private Long includedMaxActivityAge;

	public VehicleCache(RestClient restClient) {
		this.restClient = restClient;
	}

	public List<Vehicle> getOrFetchVehicles(long maxAge) throws RestClientException {
		if (getAge() > maxAge) {
			return fetch();
		}
		return getVehicles();
	}

	/**
	 * Names are fetched first, then the full records. The result is the live `vehicles` list.
	 */
	@Override
	public List refresh() throws RestClientException {
		fetchNames();
		return fetch();
	}

	public List<Vehicle> fetch() throws RestClientException {
		// The time is taken before the request but stored only after it returns. A request that
		// throws leaves the previous fetch time and list as they were.
		long fetchTime = System.currentTimeMillis();
		List<Vehicle> vehicleList = fetchVehicles(
				restClient, 
				includedGroupIds, 
				includedMaxActivityAge != null ? 
					System.currentTimeMillis() - includedMaxActivityAge : null);
		lastFetchTime = fetchTime;
		if (vehicleList != null) {
			load(vehicleList);
		}
		return vehicles;
	}

	/**
	 * Queries the `all` sub-resource. Group ids are comma-joined, and each null argument is left
	 * out.
	 */
	public static List<Vehicle> fetchVehicles(RestClient restClient, List<Long> groupIds, Long from) throws RestClientException {
		RestResource resource = restClient.resource("/core/vehicle").path("all").json();
		if (groupIds != null) {
			resource.queryParam("groups", Formatting.join(groupIds, ","));
		}
		if (from != null) {
			resource.queryParam("from", from);
		}
		return resource.get(ArrayList.class, Vehicle.class);
	}
	
	public Vehicle fetch(String uuid) throws RestClientException {
		Vehicle vehicle = fetchVehicle(restClient, uuid);
		if (vehicle != null) {
			merge(vehicle);
		}
		return vehicle;
	}
	
	public static Vehicle fetchVehicle(RestClient restClient, String uuid) throws RestClientException {
		return restClient.resource("/core/vehicle").path(uuid).json().get(Vehicle.class);
	}

	/**
	 * Clears and rebuilds the map and the name list under one lock, so `getVehicleIdByName` never
	 * sees them half rebuilt. A null response keeps the old names.
	 */
	public void fetchNames() throws RestClientException {
		List<Vehicle> vehicles = fetchList(restClient);	
		if (vehicles != null) {
			synchronized (this) {
				vehicleNameIdMap.clear();
				vehicleNames.clear();
				for (Vehicle vehicle : vehicles) {
					vehicleNameIdMap.put(vehicle.getId(), vehicle.getName());
					if (vehicle.getName() != null) {
						vehicleNames.add(vehicle.getName());
					}
				}
			}
		}
	}

	public static List<Vehicle> fetchList(RestClient restClient) throws RestClientException {
		return restClient.resource("/core/vehicle").path("list").json().get(ArrayList.class, Vehicle.class);
	}

	/**
	 * A vehicle with a uuid is updated by PUT to its uuid; one without a uuid is created by POST.
	 * A non-null result from either is merged into the cache.
	 */
	public Vehicle save(Vehicle vehicle) throws RestClientException {
		Vehicle result = null;
		if (vehicle.getUuid() != null) {
			result = restClient.resource("/core/vehicle")
					.path(vehicle.getUuid())
					.put(Vehicle.class, vehicle);
		} else {
			result = restClient.resource("/core/vehicle")
					.post(Vehicle.class, vehicle);
		}
		if (result != null) {
			merge(result);
		}
		return result;
	}

	/**
	 * Addresses the vehicle by uuid when present, otherwise by numeric id. It removes it from the
	 * local list only after the request returns. That removal uses `equals`, so it removes only an
	 * equal object.
	 */
	public RestResponse delete(Vehicle vehicle) throws RestClientException {
		RestResponse response = restClient.resource("/core/vehicle")
				.path(vehicle.getUuid() != null ? vehicle.getUuid() : Long.toString(vehicle.getId()))
				.delete();
		vehicles.remove(vehicle);
		return response;
	}

	/**
	 * Asks for `text/plain` and parses the body with `TrackLocation.trackFromText`. Dates are sent
	 * as epoch milliseconds.
	 */
	public List<TrackLocation> fetchTrackForVehicle(long id, Date from, Date to) throws RestClientException {
		RestResource resource = restClient.resource("/core/track")
				.path("vehicle")
				.path(Long.toString(id))
				.accept("text/plain");
		if (from != null) {
			resource.queryParam("from", from.getTime());
		}
		if (to != null) {
			resource.queryParam("to", to.getTime());
		}
		String trackString = resource.get(String.class);
		return TrackLocation.trackFromText(trackString);

	}

	public static Vehicle postLocation(RestClient restClient, String uuid, Location location) throws RestClientException {
		return restClient.resource("/core/vehicle").path(uuid).path("location").post(Vehicle.class, location);
	}

	public static RestResponse deleteLocation(RestClient restClient, String uuid) throws RestClientException {
		return restClient.resource("/core/vehicle").path(uuid).path("location").delete();
	}

	/**
	 * Replaces the contents in place, so the list reference returned by `getVehicles` stays valid.
	 */
	public void load(List<Vehicle> vehicles) {
		this.vehicles.clear();
		this.vehicles.addAll(vehicles);
	}

	/**
	 * Vehicles without an id are appended with no duplicate check. Holding the lock keeps the
	 * index lookup and the replacement together.
	 */
	public void merge(Vehicle vehicle) {
		if (vehicle.getId() == null) {
			vehicles.add(vehicle);
		} else {
			synchronized (vehicles) {
				int index = getIndexById(vehicle.getId());
				if (index >= 0) {
					vehicles.remove(index);
					vehicles.add(index, vehicle);
				} else {
					vehicles.add(vehicle);
				}
			}
		}
	}

	public Vehicle getVehicleById(long vehicleId) {
		synchronized (vehicles) {
			for (Vehicle vehicle : vehicles) {
				if (vehicle.getId() != null && vehicle.getId() == vehicleId) {
					return vehicle;
				}
			}
		}
		return null;
	}

	public int getIndexById(long id) {
		synchronized (vehicles) {
			for (int i=0; i<vehicles.size(); i++) {
				if (vehicles.get(i).getId() != null && vehicles.get(i).getId() == id) {
					return i;
				}
			}
		}
		return -1;
	}

	public List<Vehicle> getVehicles() {
		return vehicles;
	}

	public void setVehicles(List<Vehicle> vehicleList) {
		vehicles.clear();
		vehicles.addAll(vehicleList);
	}
	
	/**
	 * Searches the full `vehicles` list, not the name map. A null `name` throws
	 * `NullPointerException`.
	 */
	public Vehicle getVehicleByName(String name) {
		synchronized (vehicles) {
			for (Vehicle vehicle : vehicles) {
				if (name.equals(vehicle.getName())) {
					return vehicle;
				}
			}
		}
		return null;
	}

	public String getVehicleName(Long vehicleId) {
		return vehicleNameIdMap.get(vehicleId);
	}

	public List<String> getVehicleNames() {
		return vehicleNames;
	}

	/**
	 * Replaces the reference instead of copying, unlike `setVehicles`. The caller's list becomes
	 * the cache's own list.
	 */
	public void setVehicleNames(List<String> vehicleNames) {
		this.vehicleNames = vehicleNames;
	}

	public Map<Long, String> getVehicleNameIdMap() {
		return vehicleNameIdMap;
	}

	public void setVehicleNameIdMap(Map<Long, String> vehicleNameIdMap) {
		this.vehicleNameIdMap = vehicleNameIdMap;
	}	

	/**
	 * Scans the map under the same lock as `fetchNames`. `HashMap` order is unspecified, so when
	 * two vehicles share a name, either id may be returned.
	 */
	public Long getVehicleIdByName(String vehicleName) {
		synchronized (this) {
			for (Long vehicleId : vehicleNameIdMap.keySet()) {
				if (vehicleName.equals(vehicleNameIdMap.get(vehicleId))) {
					return vehicleId;
				}
			}
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		return vehicles.isEmpty();
	}

	@Override
	public int size() {
		return vehicles.size();
	}

	public List<Long> getIncludedGroupIds() {
		return includedGroupIds;
	}

	public void setIncludedGroupIds(List<Long> includedGroupIds) {
		this.includedGroupIds = includedGroupIds;
	}

	public Long getIncludedMaxActivityAge() {
		return includedMaxActivityAge;
	}

	public void setIncludedMaxActivityAge(Long maxActivityAge) {
		this.includedMaxActivityAge = maxActivityAge;
	}

	@Override
	public void clear() {
		// Empties only the vehicles and resets the fetch time. The name list and map are kept.
		vehicles.clear();
		lastFetchTime = 0;
	}

}
