/*
 * Process-wide static store that hands work between the stages of the earnings calculation.
 * Stations are registered by id. Meter columns wait in per-station maps split by charge or
 * discharge and by rate slot (0 normal, 1-4 E1-E4). Fetched readings wait in matching FIFO queues,
 * and finished batches wait in the push queue. Every container is a concurrent collection shared
 * by all threads, and the many named accessors are fixed-slot shortcuts onto the same five-slot
 * lists.
 */
package com.ho.business.util;

import com.ho.business.entity.EarningsCalculate;
import com.ho.business.entity.ModelDeviceColComp;
import com.ho.business.entity.Station;
import com.ho.business.vo.CalculateVo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 收益计算各环节之间的队列:
 * 电站 -> 待查询的电表字段 (充电/放电, 普通或 E1-E4) -> 查询出的读数 -> 计算结果 (推送队列)
 */
public class QueuesUtil {

    /**
     * Slot indices into the map and queue lists; slot 0 is the normal meter, so a rateType of 1 to
     * 4 is used as the index directly.
     */
    public static final int E1 = 1;
    public static final int E2 = 2;
    public static final int E3 = 3;
    public static final int E4 = 4;

    /**
     * Station by id; a later put for the same id replaces the earlier station.
     */
    private static final ConcurrentHashMap<Integer, Station> stationMap = new ConcurrentHashMap<>();
    /**
     * Finished result batches in arrival order, unbounded.
     */
    private static final Queue<List<EarningsCalculate>> pushQueue = new ConcurrentLinkedQueue<>();

    /** 待查询的电表字段, 按电站; 下标 0 为普通电表, 1-4 为 E1-E4 */
    private static final List<ConcurrentHashMap<Integer, List<List<ModelDeviceColComp>>>> chargeMaps = newMaps();
    /**
     * Same five-slot layout as chargeMaps, filled when a column's type is not the charge value.
     */
    private static final List<ConcurrentHashMap<Integer, List<List<ModelDeviceColComp>>>> dischargeMaps = newMaps();

    /** 查询出的读数; 下标 0 为普通电表, 1-4 为 E1-E4 */
    private static final List<Queue<CalculateVo>> chargeQueues = newQueues();
    /**
     * Discharge counterpart of chargeQueues, one FIFO per slot.
     */
    private static final List<Queue<CalculateVo>> dischargeQueues = newQueues();

    private static List<ConcurrentHashMap<Integer, List<List<ModelDeviceColComp>>>> newMaps() {
        List<ConcurrentHashMap<Integer, List<List<ModelDeviceColComp>>>> maps = new ArrayList<>();
        // The inclusive bound gives five entries, slots 0 to 4, which matches E1 to E4 plus the
        // normal slot.
        for (int i = 0; i <= 4; i++) {
            maps.add(new ConcurrentHashMap<>());
        }
        return maps;
    }

    private static List<Queue<CalculateVo>> newQueues() {
        List<Queue<CalculateVo>> queues = new ArrayList<>();
        for (int i = 0; i <= 4; i++) {
            queues.add(new ConcurrentLinkedQueue<>());
        }
        return queues;
    }

    /** 没有待处理的电站时返回 null */
    private static Enumeration<Integer> stationIds(ConcurrentHashMap<Integer, List<List<ModelDeviceColComp>>> map) {
        // keys() is weakly consistent: stations added or removed while a caller iterates may or
        // may not appear, and no ConcurrentModificationException is thrown. Another thread can
        // empty the map between isEmpty and keys, so a non-null result can still yield no
        // elements.
        return map.isEmpty() ? null : map.keys();
    }

    /**
     * 把一个电站的一组电表字段加入待查询表: 充电/放电由 charge 决定, rateType 为空时进普通表, 否则进 E1-E4
     */
    public static void setColumnMap(boolean charge, Integer rateType, Integer stationId, List<ModelDeviceColComp> columns) {
        // Each call adds exactly one inner list to the station's entry. A rateType outside 0 to 4
        // makes the slot lookup throw IndexOutOfBoundsException before anything is stored.
        List<List<ModelDeviceColComp>> added = new ArrayList<>();
        added.add(columns);
        (charge ? chargeMaps : dischargeMaps).get(rateType == null ? 0 : rateType).merge(stationId, added, (old, add) -> {
            // merge builds a new outer list instead of appending to old, so a caller already
            // holding the old list sees no change, and ConcurrentHashMap runs the remap atomically
            // per station. Example: station 7 holds [[c1]]; adding [c2] stores a new [[c1],[c2]].
            List<List<ModelDeviceColComp>> merged = new ArrayList<>(old);
            merged.addAll(add);
            return merged;
        });
    }

    /** 把一个电站移出待查询表, 参数同 setColumnMap */
    public static void removeColumnMap(boolean charge, Integer rateType, Integer stationId) {
        (charge ? chargeMaps : dischargeMaps).get(rateType == null ? 0 : rateType).remove(stationId);
    }

    /**
     * Keyed by the station's own id, so a null station throws NullPointerException.
     */
    public static void setStationMap(Station station) {
        stationMap.put(station.getId(), station);
    }

    /**
     * Null when the station was never registered.
     */
    public static Station getStationMap(Integer stationId) {
        return stationMap.get(stationId);
    }

    /**
     * offer on an unbounded ConcurrentLinkedQueue always succeeds; a null list throws
     * NullPointerException, because the queue rejects null elements.
     */
    public static void setPushQueue(List<EarningsCalculate> list) {
        pushQueue.offer(list);
    }

    /**
     * Removes and returns the oldest batch, or null when empty; each batch goes to exactly one
     * caller.
     */
    public static List<EarningsCalculate> getPushQueue() {
        return pushQueue.poll();
    }

    /**
     * size() walks the whole queue and can be off while other threads offer or poll, so treat it
     * as an estimate.
     */
    public static int getQueueCount() {
        return pushQueue.size();
    }

    /**
     * Slot 0 charge group: station ids whose normal-meter charge columns wait to be queried.
     */
    public static Enumeration<Integer> getChargeStationIds() {
        return stationIds(chargeMaps.get(0));
    }

    /**
     * Returns the live list stored by setColumnMap, or null if absent; because merges replace the
     * list, it does not grow under the caller.
     */
    public static List<List<ModelDeviceColComp>> getChargeMap(Integer stationId) {
        return chargeMaps.get(0).get(stationId);
    }

    /**
     * Drops every waiting column group of the station at once; a later setColumnMap starts a fresh
     * list.
     */
    public static void removeChargeMap(Integer stationId) {
        chargeMaps.get(0).remove(stationId);
    }

    /**
     * Appends to the tail of the slot 0 charge queue; null data throws NullPointerException.
     */
    public static void setChargeData(CalculateVo data) {
        chargeQueues.get(0).offer(data);
    }

    /**
     * Oldest readings first; null when the queue is empty.
     */
    public static CalculateVo getChargeData() {
        return chargeQueues.get(0).poll();
    }

    /**
     * Counted by traversal, with the same caveat as getQueueCount.
     */
    public static int getChargeQueueSize() {
        return chargeQueues.get(0).size();
    }

    /**
     * Slot 0 discharge group, mirroring the charge group above over dischargeMaps and
     * dischargeQueues.
     */
    public static Enumeration<Integer> getDischargeStationIds() {
        return stationIds(dischargeMaps.get(0));
    }

    public static List<List<ModelDeviceColComp>> getDischargeMap(Integer stationId) {
        return dischargeMaps.get(0).get(stationId);
    }

    /**
     * The map methods spell Discharge and the data methods DisCharge; both address slot 0 on the
     * discharge side.
     */
    public static void removeDischargeMap(Integer stationId) {
        dischargeMaps.get(0).remove(stationId);
    }

    public static void setDisChargeData(CalculateVo data) {
        dischargeQueues.get(0).offer(data);
    }

    public static CalculateVo getDisChargeData() {
        return dischargeQueues.get(0).poll();
    }

    public static int getDisChargeQueueSize() {
        return dischargeQueues.get(0).size();
    }

    /**
     * E1 charge group: the fixed slot E1 is fed by setColumnMap with rateType 1, and the groups
     * below repeat this pattern, each on its own slot.
     */
    public static Enumeration<Integer> getChargeE1StationIds() {
        return stationIds(chargeMaps.get(E1));
    }

    public static List<List<ModelDeviceColComp>> getChargeE1Map(Integer stationId) {
        return chargeMaps.get(E1).get(stationId);
    }

    public static void removeChargeE1Map(Integer stationId) {
        chargeMaps.get(E1).remove(stationId);
    }

    public static void setChargeE1Data(CalculateVo data) {
        chargeQueues.get(E1).offer(data);
    }

    public static CalculateVo getChargeE1Data() {
        return chargeQueues.get(E1).poll();
    }

    public static int getChargeE1QueueSize() {
        return chargeQueues.get(E1).size();
    }

    /**
     * E2 charge group, slot 2, fed by columns with rateType 2.
     */
    public static Enumeration<Integer> getChargeE2StationIds() {
        return stationIds(chargeMaps.get(E2));
    }

    public static List<List<ModelDeviceColComp>> getChargeE2Map(Integer stationId) {
        return chargeMaps.get(E2).get(stationId);
    }

    public static void removeChargeE2Map(Integer stationId) {
        chargeMaps.get(E2).remove(stationId);
    }

    public static void setChargeE2Data(CalculateVo data) {
        chargeQueues.get(E2).offer(data);
    }

    public static CalculateVo getChargeE2Data() {
        return chargeQueues.get(E2).poll();
    }

    public static int getChargeE2QueueSize() {
        return chargeQueues.get(E2).size();
    }

    /**
     * E3 charge group, slot 3, fed by columns with rateType 3.
     */
    public static Enumeration<Integer> getChargeE3StationIds() {
        return stationIds(chargeMaps.get(E3));
    }

    public static List<List<ModelDeviceColComp>> getChargeE3Map(Integer stationId) {
        return chargeMaps.get(E3).get(stationId);
    }

    public static void removeChargeE3Map(Integer stationId) {
        chargeMaps.get(E3).remove(stationId);
    }

    public static void setChargeE3Data(CalculateVo data) {
        chargeQueues.get(E3).offer(data);
    }

    public static CalculateVo getChargeE3Data() {
        return chargeQueues.get(E3).poll();
    }

    public static int getChargeE3QueueSize() {
        return chargeQueues.get(E3).size();
    }

    /**
     * E4 charge group, slot 4, fed by columns with rateType 4.
     */
    public static Enumeration<Integer> getChargeE4StationIds() {
        return stationIds(chargeMaps.get(E4));
    }

    public static List<List<ModelDeviceColComp>> getChargeE4Map(Integer stationId) {
        return chargeMaps.get(E4).get(stationId);
    }

    public static void removeChargeE4Map(Integer stationId) {
        chargeMaps.get(E4).remove(stationId);
    }

    public static void setChargeE4Data(CalculateVo data) {
        chargeQueues.get(E4).offer(data);
    }

    public static CalculateVo getChargeE4Data() {
        return chargeQueues.get(E4).poll();
    }

    public static int getChargeE4QueueSize() {
        return chargeQueues.get(E4).size();
    }

    /**
     * E1 discharge group: slot 1 of the discharge maps and queues.
     */
    public static Enumeration<Integer> getDischargeE1StationIds() {
        return stationIds(dischargeMaps.get(E1));
    }

    public static List<List<ModelDeviceColComp>> getDischargeE1Map(Integer stationId) {
        return dischargeMaps.get(E1).get(stationId);
    }

    public static void removeDischargeE1Map(Integer stationId) {
        dischargeMaps.get(E1).remove(stationId);
    }

    public static void setDisChargeE1Data(CalculateVo data) {
        dischargeQueues.get(E1).offer(data);
    }

    public static CalculateVo getDisChargeE1Data() {
        return dischargeQueues.get(E1).poll();
    }

    public static int getDisChargeE1QueueSize() {
        return dischargeQueues.get(E1).size();
    }

    /**
     * E2 discharge group, slot 2.
     */
    public static Enumeration<Integer> getDischargeE2StationIds() {
        return stationIds(dischargeMaps.get(E2));
    }

    public static List<List<ModelDeviceColComp>> getDischargeE2Map(Integer stationId) {
        return dischargeMaps.get(E2).get(stationId);
    }

    public static void removeDischargeE2Map(Integer stationId) {
        dischargeMaps.get(E2).remove(stationId);
    }

    public static void setDisChargeE2Data(CalculateVo data) {
        dischargeQueues.get(E2).offer(data);
    }

    public static CalculateVo getDisChargeE2Data() {
        return dischargeQueues.get(E2).poll();
    }

    public static int getDisChargeE2QueueSize() {
        return dischargeQueues.get(E2).size();
    }

    /**
     * E3 discharge group, slot 3.
     */
    public static Enumeration<Integer> getDischargeE3StationIds() {
        return stationIds(dischargeMaps.get(E3));
    }

    public static List<List<ModelDeviceColComp>> getDischargeE3Map(Integer stationId) {
        return dischargeMaps.get(E3).get(stationId);
    }

    public static void removeDischargeE3Map(Integer stationId) {
        dischargeMaps.get(E3).remove(stationId);
    }

    public static void setDisChargeE3Data(CalculateVo data) {
        dischargeQueues.get(E3).offer(data);
    }

    public static CalculateVo getDisChargeE3Data() {
        return dischargeQueues.get(E3).poll();
    }

    public static int getDisChargeE3QueueSize() {
        return dischargeQueues.get(E3).size();
    }

    /**
     * E4 discharge group, slot 4, the last slot.
     */
    public static Enumeration<Integer> getDischargeE4StationIds() {
        return stationIds(dischargeMaps.get(E4));
    }

    public static List<List<ModelDeviceColComp>> getDischargeE4Map(Integer stationId) {
        return dischargeMaps.get(E4).get(stationId);
    }

    public static void removeDischargeE4Map(Integer stationId) {
        dischargeMaps.get(E4).remove(stationId);
    }

    public static void setDisChargeE4Data(CalculateVo data) {
        dischargeQueues.get(E4).offer(data);
    }

    public static CalculateVo getDisChargeE4Data() {
        return dischargeQueues.get(E4).poll();
    }

    public static int getDisChargeE4QueueSize() {
        return dischargeQueues.get(E4).size();
    }
}
