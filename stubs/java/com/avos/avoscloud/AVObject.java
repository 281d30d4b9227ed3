// Stand-in for the cloud SDK and service: the app's data lives in memory in this process (see AVOSCloud).
package com.avos.avoscloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AVObject {
    final String className;
    String objectId;
    Date createdAt, updatedAt;
    final Map<String, Object> data = new HashMap<>();
    // keys put since the last save or fetch: a save writes only these
    final Set<String> dirty = new HashSet<>();
    // false for a pointer whose fields were never read
    boolean fetched = true;

    public AVObject(String className) {
        this.className = className;
    }

    public static AVObject createWithoutData(String className, String objectId) {
        AVObject object = "_User".equals(className) ? new AVUser()
                : "_Installation".equals(className) ? new AVInstallation() : new AVObject(className);
        object.objectId = objectId;
        object.fetched = false;
        return object;
    }

    public void put(String key, Object value) {
        data.put(key, local(value));
        dirty.add(key);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public double getDouble(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    public Number getNumber(String key) {
        Object v = data.get(key);
        return v instanceof Number ? (Number) v : null;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(data.get(key));
    }

    @SuppressWarnings("rawtypes")
    public List getList(String key) {
        Object v = data.get(key);
        return v instanceof List ? (List) v : null;
    }

    // Entries stay as the getters give them: maps as HashMaps, lists as ArrayLists.
    public JSONArray getJSONArray(String key) {
        Object v = data.get(key);
        if (!(v instanceof List)) return null;
        JSONArray array = new JSONArray();
        for (Object o : (List<?>) v) array.put(o);
        return array;
    }

    public AVObject getAVObject(String key) {
        Object v = data.get(key);
        return v instanceof AVObject ? (AVObject) v : null;
    }

    public AVFile getAVFile(String key) {
        Object v = data.get(key);
        return v instanceof AVFile ? (AVFile) v : null;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    // A new object gets an objectId and createdAt; objects and files it points to that were never
    // saved are saved first.
    public void save() throws AVException {
        synchronized (AVOSCloud.LOCK) {
            Map<String, Object> values = new HashMap<>();
            for (String key : dirty) values.put(key, stored(data.get(key)));
            Map<String, Object> record = objectId == null ? AVOSCloud.create(className) : AVOSCloud.record(className, objectId);
            record.putAll(values);
            record.put("updatedAt", new Date());
            objectId = (String) record.get("objectId");
            createdAt = (Date) record.get("createdAt");
            updatedAt = (Date) record.get("updatedAt");
            dirty.clear();
        }
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(SaveCallback callback) {
        AVOSCloud.background(() -> {
            save();
            return null;
        }, (r, e) -> {
            if (callback != null) callback.done(e);
        });
    }

    public void delete() throws AVException {
        synchronized (AVOSCloud.LOCK) {
            AVOSCloud.record(className, objectId);
            AVOSCloud.table(className).remove(objectId);
        }
    }

    public AVObject fetch() throws AVException {
        synchronized (AVOSCloud.LOCK) {
            load(AVOSCloud.record(className, objectId), Collections.<String>emptyList());
        }
        return this;
    }

    public AVObject fetchIfNeeded() throws AVException {
        return fetched ? this : fetch();
    }

    public void fetchIfNeededInBackground(GetCallback<AVObject> callback) {
        AVOSCloud.background(this::fetchIfNeeded, callback::done);
    }

    // Fills this object from a stored record. A pointer named in includes (dotted for deeper ones)
    // comes with its fields, any other as a bare pointer. Callers hold the lock.
    void load(Map<String, Object> record, List<String> includes) {
        data.clear();
        dirty.clear();
        fetched = true;
        objectId = (String) record.get("objectId");
        createdAt = (Date) record.get("createdAt");
        updatedAt = (Date) record.get("updatedAt");
        for (Map.Entry<String, Object> e : record.entrySet()) {
            String key = e.getKey();
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt")
                    || key.equals("password") && className.equals("_User")) continue;
            List<String> sub = null;
            for (String path : includes) {
                if (path.equals(key) || path.startsWith(key + ".")) {
                    if (sub == null) sub = new ArrayList<>();
                    if (!path.equals(key)) sub.add(path.substring(key.length() + 1));
                }
            }
            data.put(key, fresh(e.getValue(), sub));
        }
    }

    // A stored value as the getters give it: new lists and maps, pointers as new objects (files as
    // AVFiles), filled when include is not null.
    static Object fresh(Object v, List<String> include) {
        if (v instanceof Pointer) {
            Pointer p = (Pointer) v;
            Map<String, Map<String, Object>> table = AVOSCloud.STORE.get(p.className);
            Map<String, Object> record = table == null ? null : table.get(p.objectId);
            if (p.className.equals("_File")) return new AVFile(p.objectId, record);
            AVObject object = createWithoutData(p.className, p.objectId);
            if (include != null && record != null) object.load(record, include);
            return object;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) list.add(fresh(o, include));
            return list;
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) map.put(e.getKey(), fresh(e.getValue(), null));
            return map;
        }
        return v;
    }

    // A value as the store keeps it: objects and files as pointers.
    static Object stored(Object v) throws AVException {
        if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            if (o.objectId == null) o.save();
            return new Pointer(o.className, o.objectId);
        }
        if (v instanceof AVFile) {
            AVFile f = (AVFile) v;
            if (f.getObjectId() == null) f.save();
            return new Pointer("_File", f.getObjectId());
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) list.add(stored(o));
            return list;
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) map.put(e.getKey(), stored(e.getValue()));
            return map;
        }
        return v;
    }

    // What put takes as the getters give it back: JSON and collections as ArrayLists and HashMaps,
    // a plain bean as a HashMap of its fields.
    static Object local(Object v) {
        try {
            if (v == null || v == JSONObject.NULL) return null;
            if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date
                    || v instanceof AVObject || v instanceof AVFile) return v;
            List<Object> list = new ArrayList<>();
            Map<String, Object> map = new HashMap<>();
            if (v instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(local(((JSONArray) v).get(i)));
                return list;
            }
            if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) list.add(local(o));
                return list;
            }
            if (v instanceof JSONObject) {
                for (Iterator<String> keys = ((JSONObject) v).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, local(((JSONObject) v).get(key)));
                }
                return map;
            }
            if (v instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) map.put(String.valueOf(e.getKey()), local(e.getValue()));
                return map;
            }
            for (Class<?> c = v.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    map.put(f.getName(), local(f.get(v)));
                }
            }
            return map;
        } catch (JSONException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // How the store keeps a pointer to an object or a file ("_File").
    static final class Pointer {
        final String className, objectId;

        Pointer(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Pointer && className.equals(((Pointer) o).className)
                    && Objects.equals(objectId, ((Pointer) o).objectId);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(objectId);
        }
    }
}
