package kd.fi.v2.fah.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * The condition field settings of a dispatch scheme: one entry per zone, kept by its row index.
 */
public class DispatchZoneFieldSettingInfo implements Iterable<DispatchZoneInfo>, Serializable {
    private static final long serialVersionUID = 1L;

    private final BaseMutableArrayMapStorage<String, DispatchZoneInfo> collections = new BaseMutableArrayMapStorage<>();

    @JSONField(serialize = false)
    public BaseMutableArrayMapStorage<String, DispatchZoneInfo> getCollections() {
        return collections;
    }

    /** The zones in order (the JSON form of the settings). */
    public List<DispatchZoneInfo> getZones() {
        List<DispatchZoneInfo> out = new ArrayList<>();
        collections.forEach(out::add);
        return out;
    }

    public void setZones(List<DispatchZoneInfo> zones) {
        collections.clear();
        collections.addAll(zones);
    }

    /** Adds the zone, or replaces the one with the same index. */
    public void add(DispatchZoneInfo zone) {
        collections.add(zone);
    }

    /** The zone at a position. */
    public DispatchZoneInfo get(int position) {
        List<DispatchZoneInfo> zones = getZones();
        return position >= 0 && position < zones.size() ? zones.get(position) : null;
    }

    /** The zone of a row index. */
    public DispatchZoneInfo get(String index) {
        return collections.get(index);
    }

    public int size() {
        return collections.size();
    }

    @JSONField(serialize = false)
    public boolean isEmpty() {
        return collections.isEmpty();
    }

    @Override
    public Iterator<DispatchZoneInfo> iterator() {
        return collections.iterator();
    }
}
