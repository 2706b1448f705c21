/*
 * Holds routes in one in-process synchronized list behind the RouteCache contract. The list is
 * filled in bulk by addAll, or one route at a time by merge, which matches on id. Lookups, merge
 * and deleteOlderThan scan while holding the list's lock; clear, remove, size and isEmpty rely on
 * the list's per-call locking. deleteOlderThan expires entries by the fetch timestamp each route
 * carries.
 */
package se.talromex.core.client.cache.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.entities.Route;

public class RouteMemoryCache extends RouteCache {

    private final List<Route> routes = Collections.synchronizedList(new ArrayList<>());


    public RouteMemoryCache(CoreClient client) {
        super(client);
    }


    @Override
    public Route getById(long id) {
        if (routes == null) {
            return null;
        }

        synchronized (routes) {
            for (Route route : routes) {
                if (route.getId().equals(id)) {
                    return route;
                }
            }
        }

        return null;
    }


    @Override
    public Route getByUuid(String uuid) {
        if (routes == null) {
            return null;
        }

        synchronized (routes) {
            for (Route route : routes) {
                // Calls equals on each cached uuid, so a null argument gives no match rather than
                // an exception.
                if (route.getUuid().equals(uuid)) {
                    return route;
                }
            }
        }

        return null;
    }


    @Override
    public void clear() {
        routes.clear();
    }


    @Override
    public void addAll(List<Route> routesList) {
        routes.addAll(routesList);
    }


    @Override
    public Route merge(Route route){
        if (route == null) {
            return null;
        }

        // The lock covers both the scan and the append, so a concurrent merge cannot add the same
        // id twice.
        synchronized (routes) {
            boolean exists = false;
            ListIterator<Route> i = routes.listIterator();
            while (i.hasNext()) {
                Route existingRoute = i.next();
                // Routes match by id, not uuid. There is no break, so the loop goes on and every
                // cached entry with that id is replaced or removed.
                if (existingRoute.getId().equals(route.getId())) {
                    exists = true;
                    // Now update the existing one or remove it from cache?
                    if (route.isDeleted()) {
                        // Removing through the iterator is the way to delete while looping without
                        // ConcurrentModificationException.
                        i.remove();
                    } else {
                        // Copy some details from old to new route before replacing
                        retainDetailsOnUpdate(existingRoute, route);
                        i.set(route);
                    }
                }
            }

            // A deleted route that was not cached is ignored. Any other unknown route is appended
            // at the end.
            if (!exists && !route.isDeleted()) {
                routes.add(route);
            }
        }

        return route;
    }


    @Override
    public void remove(Route route){
        // List.remove uses Route.equals, so it drops the first element equal to the argument,
        // which may be a different instance.
        routes.remove(route);
    }


    @Override
    public boolean isEmpty() {
        return routes.isEmpty();
    }


    @Override
    public int size() {
        return routes.size();
    }


    @Override
    public void deleteOlderThan(long timestamp) {
        synchronized (routes) {
            Iterator<Route> iterator = routes.iterator();
            while(iterator.hasNext()) {
                Route route = iterator.next();
                // The test is strictly older. With timestamp 1000, a route fetched at 999 is
                // dropped and one fetched at 1000 stays.
                if (route.getFetchTimestamp() < timestamp) {
                    iterator.remove();
                }
            }
        }
    }

}
