// Replacement for the Elasticsearch server that the HR ES storage writes to (not a platform class): indexes,
// their aliases and documents kept in process, with only the calls the project makes. A name given for a write
// is an alias (all its indexes) or an index; an index that does not exist is made on the first write, as the
// server does.
package replacement.es;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class ElasticsearchReplacement {

    private static final ElasticsearchReplacement INSTANCE = new ElasticsearchReplacement();

    private final Map<String, Map<String, Map<String, Object>>> indexes = new LinkedHashMap<>();

    private final Map<String, Set<String>> aliases = new HashMap<>();

    private ElasticsearchReplacement() {
    }

    public static ElasticsearchReplacement get() {
        return INSTANCE;
    }

    /** Forgets every index and alias: the server starts empty. */
    public synchronized void clear() {
        indexes.clear();
        aliases.clear();
    }

    public synchronized List<String> indexNames() {
        return new ArrayList<>(indexes.keySet());
    }

    /** The indexes an alias points at (empty for no alias). */
    public synchronized Set<String> aliasIndexes(String alias) {
        return new TreeSet<>(aliases.getOrDefault(alias, new TreeSet<>()));
    }

    /** Moves the alias: off every index it was on, onto the index given. */
    public synchronized void moveAlias(String alias, String index) {
        indexes.computeIfAbsent(index, k -> new LinkedHashMap<>());
        Set<String> on = new TreeSet<>();
        on.add(index);
        aliases.put(alias, on);
    }

    public synchronized void deleteIndex(String index) {
        indexes.remove(index);
        for (Set<String> on : aliases.values()) {
            on.remove(index);
        }
    }

    /** Writes the documents by id into the index or the indexes of the alias. */
    public synchronized void index(String name, Map<String, Map<String, Object>> documents) {
        for (String index : targets(name)) {
            indexes.computeIfAbsent(index, k -> new LinkedHashMap<>()).putAll(documents);
        }
    }

    public synchronized void delete(String name, List<String> ids) {
        for (String index : targets(name)) {
            Map<String, Map<String, Object>> docs = indexes.get(index);
            if (docs != null) {
                ids.forEach(docs::remove);
            }
        }
    }

    /** A document by id from the index or the alias's indexes, or null. */
    public synchronized Map<String, Object> getDocument(String name, String id) {
        for (String index : targets(name)) {
            Map<String, Map<String, Object>> docs = indexes.get(index);
            if (docs != null && docs.containsKey(id)) {
                return new LinkedHashMap<>(docs.get(id));
            }
        }
        return null;
    }

    public synchronized int count(String name) {
        int count = 0;
        for (String index : targets(name)) {
            count += indexes.getOrDefault(index, new HashMap<>()).size();
        }
        return count;
    }

    private Set<String> targets(String name) {
        Set<String> on = aliases.get(name);
        if (on != null && !on.isEmpty()) {
            return new TreeSet<>(on);
        }
        Set<String> one = new TreeSet<>();
        one.add(name);
        return one;
    }
}
