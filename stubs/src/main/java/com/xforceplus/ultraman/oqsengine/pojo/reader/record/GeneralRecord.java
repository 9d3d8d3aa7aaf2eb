package com.xforceplus.ultraman.oqsengine.pojo.reader.record;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl.EntityField;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for the store's record: holds the values of the fields it is made with, at a version.
 */
public class GeneralRecord implements Record {

    private final Collection<EntityField> fields;

    private final int version;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private long id;

    private Long typeId;

    public GeneralRecord(Collection<EntityField> fields, int version) {
        this.fields = fields;
        this.version = version;
    }

    /**
     * Takes the values of this record's fields from the map, and the id from its "id" entry.
     * Other entries are left out.
     */
    public void fromMap(Map<String, Object> map) {
        fields.stream().filter(f -> map.containsKey(f.name())).forEach(f -> values.put(f.name(), map.get(f.name())));
        if (map.get("id") != null) {
            setId(Long.parseLong(map.get("id").toString()));
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Long getTypeId() {
        return typeId;
    }

    @Override
    public Optional<Object> get(String name) {
        return "id".equals(name) ? Optional.of(id) : Optional.ofNullable(values.get(name));
    }

    @Override
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }
}
