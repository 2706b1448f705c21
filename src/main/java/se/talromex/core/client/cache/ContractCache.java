/*
 * Caches contracts from /core/contract in a synchronized list and keeps it current by uuid. fetch
 * replaces the whole list, while single fetches, claim, accept and saves merge the server's reply,
 * and delete removes the contract locally before calling the server. All saves go through one
 * static save that takes a serializer, so the same PUT can send the full contract or a narrower
 * selection of fields.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.entities.Contract;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;

public class ContractCache extends GenericCache<Contract> {
    /**
     * Serializer for a full save: the excluded fields, among them the acceptance timestamps and
     * user ids, are never sent.
     */
    private static JSONSerializer jsonSerializer = new JSONSerializer()
            .exclude("*.class", "id", "creatorId", "creationTimeStamp", "deleted", "template",
                     "customerAcceptedTimeStamp", "customerAcceptedUserId",
                     "supplierAcceptedTimeStamp", "supplierAcceptedUserId");
    /**
     * Includes only the listed supplier fields and excludes everything else, so saveSupplierData
     * sends nothing but the supplier mapping.
     */
    private static JSONSerializer supplierSerializer = new JSONSerializer()
                                   .include("supplierCustomerId", "supplierCustomerUuid",
                         "supplierCustomerProjectId", "supplierCustomerProjectUuid", "supplierCustomerProjectMapping")
                                   .exclude("*");
    private static JSONSerializer customerSerializer = new JSONSerializer()
                                   .include("")
                                   .exclude("*");
    /**
     * Final list shared with callers through getContracts; scans synchronize on it.
     */
    private final List<Contract> contracts = Collections.synchronizedList(new ArrayList());
    private RestClient restClient;

    public ContractCache(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public List refresh() throws RestClientException {
        return fetch();
    }

    /**
     * Returns the fetched list itself, which may be null; on a null response the cache keeps its
     * old contents.
     */
    public List<Contract> fetch() throws RestClientException {
		lastFetchTime = System.currentTimeMillis();
        List<Contract> contracts = fetchContracts(restClient);
        if (contracts != null) {
            this.contracts.clear();
            this.contracts.addAll(contracts);
        }
        return contracts;
    }

	public static List<Contract> fetchContracts(RestClient restClient) throws RestClientException {
        return (ArrayList<Contract>) restClient.resource("/core/contract").
                                                json().get(ArrayList.class, Contract.class);
	}

    public Contract fetch(String uuid) throws RestClientException {
        Contract contract = fetch(restClient, uuid);
        merge(contract);
        return contract;
    }

	public static Contract fetch(RestClient restClient, String uuid) throws RestClientException {
        return restClient.resource("/core/contract").path(uuid).get(Contract.class);
	}

	/**
	 * Sends a PUT with no body to the contract's claim path for the given project, then merges the
	 * returned contract.
	 */
	public Contract claim(String uuid, String project) throws RestClientException {
        Contract contract  = restClient.resource("/core/contract").path(uuid).path("claim").path(project).
                                                put(Contract.class);
        merge(contract);
        return contract;
    }

	/**
	 * Accepting is a bodyless PUT; the server's updated contract replaces the cached one.
	 */
	public Contract accept(String uuid) throws RestClientException {
        Contract contract = restClient.resource("/core/contract").path(uuid).path("accept").put(Contract.class);
        merge(contract);
        return contract;
    }

    public Contract save(Contract contract) throws RestClientException {
        contract =  save(restClient, contract, jsonSerializer);
        merge(contract);
        return contract;
    }

    public Contract saveCustomerData(Contract contract) throws RestClientException {
        contract =  save(restClient, contract, customerSerializer);
        merge(contract);
        return contract;
    }

    public Contract saveSupplierData(Contract contract) throws RestClientException {
        System.out.println(supplierSerializer.deepSerialize(contract));
        contract =  save(restClient, contract, supplierSerializer);
        merge(contract);
        return contract;
    }

	/**
	 * The serializer is set on the resource before the PUT, so it decides which contract fields go
	 * into the body.
	 */
	public static Contract save(RestClient restClient, Contract contract, JSONSerializer jsonSerializer)
		throws RestClientException
	{
        RestResource resource = restClient.resource("/core/contract");
        resource.setJsonSerializer(jsonSerializer);
        return resource.path(contract.getUuid()).json().put(Contract.class, contract);
	}
    
    /**
     * The contract is removed from the cache before the server call, so a failing delete still
     * leaves it uncached.
     */
    public void delete(String uuid) throws RestClientException {
        Contract contract = getByUuid(uuid);
        if (contract != null)
            remove(contract);
        restClient.resource("/core/contract").path(uuid).delete();
    }

	public void remove(Contract contract) {
		contracts.remove(contract);
	}

    /**
     * Replaces entries by uuid: the new version goes to the end of the list, and a contract with
     * an unknown uuid is appended.
     */
    public void merge(Contract contract) {
        Contract currentContract = getByUuid(contract.getUuid());
        if (currentContract != null) {
            contracts.remove(currentContract);
            contracts.add(contract);
        } else {
            contracts.add(contract);
        }
    }

	public List<Contract> getContracts() {
		return contracts;
	}

	/**
	 * Entries without a uuid are skipped, and a null uuid argument never matches.
	 */
	public Contract getByUuid(String uuid) {
		synchronized (contracts) {
            for (Contract contract: contracts)
				if (contract.getUuid() != null && contract.getUuid().equals(uuid))
					return contract;
		}
        return null;
	}

    public boolean isEmpty() {
        return contracts.isEmpty();
    }

    public int size() {
        return contracts.size();
    }

    @Override
    public void clear() {
        contracts.clear();
    }
}
