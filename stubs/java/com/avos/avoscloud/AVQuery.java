// Stand-in for the cloud SDK and service: the app's data lives in memory in this process (see AVOSCloud).
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVQuery<T extends AVObject> {
    // There is no cache here: every query reads the store.
    public enum CachePolicy { CACHE_ELSE_NETWORK, CACHE_THEN_NETWORK }

    private final String className;
    // key -> the values it may have
    private final Map<String, Collection<?>> conditions = new LinkedHashMap<>();
    private final List<String> includes = new ArrayList<>();
    private String order;

    public AVQuery(String className) {
        this.className = className;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(String className) {
        return new AVQuery<>(className);
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        conditions.put(key, Collections.singletonList(value));
        return this;
    }

    public AVQuery<T> whereContainedIn(String key, Collection<?> values) {
        conditions.put(key, values);
        return this;
    }

    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    public AVQuery<T> orderByAscending(String key) {
        order = key;
        return this;
    }

    public void setCachePolicy(CachePolicy policy) {
    }

    public void setMaxCacheAge(long maxCacheAge) {
    }

    // Fresh objects, in the order they were created unless ordered.
    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        // Every matching record is returned, however many there are, whereas the real service
        // gives at most 100 per query unless a limit is set.
        synchronized (AVOSCloud.LOCK) {
            List<Map<String, Object>> records = new ArrayList<>();
            for (Map<String, Object> record : AVOSCloud.table(className).values()) {
                boolean match = true;
                for (Map.Entry<String, Collection<?>> c : conditions.entrySet()) {
                    boolean any = false;
                    for (Object value : c.getValue()) any |= same(record.get(c.getKey()), value);
                    match &= any;
                }
                if (match) records.add(record);
            }
            if (order != null) Collections.sort(records, (a, b) -> compare(a.get(order), b.get(order)));
            List<T> result = new ArrayList<>();
            for (Map<String, Object> record : records) {
                T object = (T) AVObject.createWithoutData(className, null);
                object.load(record, includes);
                result.add(object);
            }
            return result;
        }
    }

    public void findInBackground(FindCallback<T> callback) {
        AVOSCloud.background(this::find, callback::done);
    }

    public void countInBackground(CountCallback callback) {
        AVOSCloud.background(() -> find().size(), (n, e) -> callback.done(e == null ? n : 0, e));
    }

    // An object matches a pointer to it, and numbers match by value (1 equals 1.0).
    private static boolean same(Object stored, Object value) {
        if (value instanceof AVObject) value = new AVObject.Pointer(((AVObject) value).className, ((AVObject) value).objectId);
        if (value instanceof AVFile) value = new AVObject.Pointer("_File", ((AVFile) value).getObjectId());
        if (stored instanceof Number && value instanceof Number) return ((Number) stored).doubleValue() == ((Number) value).doubleValue();
        // A stored list equals only another list, so whereEqualTo with one value never matches an
        // array key here, while the real service matches any array that contains that value.
        return stored == null ? value == null : stored.equals(value);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable<Object>) a).compareTo(b);
    }
}
