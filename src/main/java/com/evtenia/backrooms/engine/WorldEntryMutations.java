/*
 * Purges stored results and queued work for changed positions, either for an explicit set of keys
 * or for every key matching a predicate. Each method reports only whether the ledger shrank;
 * removals from the pending queue do not affect the result.
 */
package com.evtenia.backrooms.engine;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/** Removes ledger entries and pending work for invalidated positions. */
public final class WorldEntryMutations {
    public static <K, V, P> boolean invalidate(Map<K, V> ledger, Collection<P> pending,
            Set<K> positions, Function<P, K> pendingKey) {
        boolean changed = false;
        // A key mapped to null counts as unchanged, since remove returns null for it.
        for (K position : positions) changed |= ledger.remove(position) != null;
        pending.removeIf(p -> positions.contains(pendingKey.apply(p)));
        return changed;
    }

    public static <K, V, P> boolean invalidateScope(Map<K, V> ledger, Collection<P> pending,
            Predicate<K> affected, Function<P, K> pendingKey) {
        // Removing through the key-set view drops the matching entries from the map itself.
        boolean changed = ledger.keySet().removeIf(affected);
        pending.removeIf(p -> affected.test(pendingKey.apply(p)));
        return changed;
    }

    private WorldEntryMutations() {}
}
