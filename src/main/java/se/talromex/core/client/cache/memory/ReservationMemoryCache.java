/*
 * Keeps reservations and reservation templates in two in-process lists behind the ReservationCache
 * contract, using the CoreClient passed to the superclass. Templates are replaced in bulk through
 * clearTemplates and addTemplates, and looked up by id. Single reservations enter the other list
 * through merge, which matches on uuid and then updates, drops or appends the entry. Lookups and
 * merge scan while holding the list's own lock, so they see a consistent list while other threads
 * call the synchronized list's methods.
 */
package se.talromex.core.client.cache.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.ReservationCache;
import se.talromex.core.client.entities.Reservation;
import se.talromex.restclient.RestClientException;

public class ReservationMemoryCache extends ReservationCache {

    /**
     * Wrapped with Collections.synchronizedList, so each single call locks the list. Multi-step
     * scans below lock the same object explicitly.
     */
    private final List<Reservation> reservations = Collections.synchronizedList(new ArrayList<>());
    private final List<Reservation> templates = Collections.synchronizedList(new ArrayList<>());


    public ReservationMemoryCache(CoreClient client) {
        super(client);
    }


    @Override
    public void clearTemplates() {
        templates.clear();
    }


    @Override
    public void addTemplates(List<Reservation> templatesList) {
        templates.addAll(templatesList);
    }


    @Override
    public List<Reservation> getTemplates() {
        // Returns the live synchronized list, not a copy. A caller iterating it must hold the
        // list's lock as the loops here do, and later clearTemplates or addTemplates calls show
        // through it.
        return templates;
    }


    @Override
    public Reservation getTemplateById(Long id) {
        if (id == null) {
            return null;
        }

        // Iterating a synchronized list is not atomic by itself. Holding its monitor stops
        // addTemplates or clearTemplates from changing the list mid-loop, which would otherwise
        // throw ConcurrentModificationException.
        synchronized (templates) {
            for (Reservation reservation : templates) {
            // Calls equals on the argument, so templates without an id are skipped instead of
            // failing.
            if (id.equals(reservation.getId())) {
                return reservation;
            }
            }
        }

        return null;
    }


    @Override
    public void clear() {
    }


    @Override
    public void addAll(List<Reservation> reservationsList) {
    }


    @Override
    public Reservation getById(long id) {
        if (reservations == null) {
            return null;
        }

        synchronized (reservations) {
            for(Reservation existingReservation : reservations) {
                if (existingReservation.getId().equals(id)) {
                    return existingReservation;
                }
            }
        }
        return null;
    }


    @Override
    public Reservation getByUuid(String uuid) {
        if (reservations == null) {
            return null;
        }

        synchronized (reservations) {
            for (Reservation existingReservation : reservations) {
                // Calls equals on the argument, so cached reservations without a uuid never match.
                if (uuid.equals(existingReservation.getUuid())) {
                    return existingReservation;
                }
            }
        }

        return null;
    }


    @Override
    public boolean isEmpty() {
        return false;
    }


    @Override
    public int size() {
        return 0;
    }


    @Override
    public Reservation merge(Reservation reservation){
        if (reservation == null) {
            return null;
        }

        // The lock covers the whole scan and the final add, so two concurrent merges of the same
        // new uuid cannot both append it.
        synchronized (reservations) {
            boolean exists = false;
            ListIterator<Reservation> i = reservations.listIterator();
            while (i.hasNext()) {
                Reservation existingReservation = i.next();
                // Identity here is the uuid. A reservation arriving with the same uuid replaces
                // the cached one in the same position.
                if (existingReservation.getUuid().equals(reservation.getUuid())) {
                    exists = true;
                    // Now update the existing one or remove it from cache?
                    if (reservation.isDeleted()) {
                        i.remove();
                    } else {
                        // Copy some details from old to new reservation before replacing
                        retainDetailsOnUpdate(existingReservation, reservation);
                        // ListIterator.set puts the new object at the same index, so an update
                        // keeps the list order.
                        i.set(reservation);
                    }
                    // Stops at the first uuid match. Any later entry with the same uuid is left as
                    // it was.
                    break;
                }
            }

            // Example: a deleted reservation with an unknown uuid is neither found nor appended,
            // so the list is unchanged, yet the argument is still returned.
            if (!exists && !reservation.isDeleted()) {
                reservations.add(reservation);
            }
        }

        return reservation;
    }


    @Override
    public void remove(Reservation reservation){
    }


    @Override
    public List refresh() throws RestClientException {
        return null;
    }

}
