/*
 * Decides which weapons are untradable and carries out a ten-item trade-up. getExceptions marks,
 * for each case, every weapon at that case's top quality, capped at ID_RED. tradeUp maps weapon
 * ids to cases and counts inputs per case and per exterior state. It then picks a case and a state
 * by weighted draws, and picks a weapon one quality above the first input from that case. The
 * result is priced through CasesAppTools.price and marked tradable using the same exception list.
 */
package com.evraro.caseopener3.tools;

import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.Range;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ContractsHelper {
    private static final String TAG = "ContractsHelper";

    /**
     * Every id inside each gun range must be present in typesMap, since the looked-up types are
     * sorted and read without null checks. For a case whose weapons have qualities 3, 4 and 5,
     * only the quality-5 weapons are added. The same id can be added more than once when cases
     * share weapons.
     */
    public static List<Long> getExceptions(List<Case> cases, Map<Long, WeaponType> typesMap) {
        List<Long> exceptionWeapons = new ArrayList<>();
        Comparator<WeaponType> comparator = new Comparator<WeaponType>() {
            @Override
            public int compare(WeaponType lhs, WeaponType rhs) {
                return (int)(lhs.qualityId - rhs.qualityId);
            }
        };

        for (Case cas : cases) {
            if (cas.guns == null || cas.guns.length == 0) continue;
            long from, to;
            List<WeaponType> list = new ArrayList<>();
            for (Range range : cas.guns) {
                // Swaps reversed ranges so the inclusive loop below still covers them.
                if (range.from < range.to) {
                    from = range.from;
                    to = range.to;
                } else {
                    from = range.to;
                    to = range.from;
                }

                for (long i = from; i <= to; i++) {
                    list.add(typesMap.get(i));
                }
            }

            Collections.sort(list, comparator);
            long qualityId = list.get(list.size() - 1).qualityId; //last = highest quality
            // The cap means any quality above ID_RED lowers the threshold to ID_RED, so all
            // weapons at ID_RED or higher in that case count as exceptions.
            if (qualityId > WeaponQuality.ID_RED) {//qualities above 6 are capped at 6
                qualityId = WeaponQuality.ID_RED;
            }

            for (WeaponType type : list) {
                if (type.qualityId >= qualityId) {
                    exceptionWeapons.add(type.id);
                }
            }
        }

        return exceptionWeapons;
    }

    /**
     * The message lists each input gun id followed by a colon.
     */
    public static class TradeUpException extends Exception {
        public TradeUpException(String message, List<Inventory> inventories) {
            super(message + getListInfo(inventories));
        }

        private static String getListInfo(List<Inventory> inventories) {
            StringBuilder stringBuilder = new StringBuilder("\nWith guns ids\n");
            for (Inventory i : inventories) {
                stringBuilder.append(i.gunTypeId);
                stringBuilder.append(':');
            }

            return stringBuilder.toString();
        }
    }

    /**
     * Exactly 10 inputs are required. The target quality is taken from the first input alone, as
     * its qualityId plus one.
     */
    public static Inventory tradeUp(List<Inventory> list, List<Case> allCases, Map<Long, WeaponType> typesMap, Map<Long, WeaponQuality> qualityMap, Map<Long, WeaponState> statesMap) throws TradeUpException {
        if (list.size() != 10) {
            throw new IllegalArgumentException("10 inventories for trade up");
        }

        // If a weapon id appears in several cases, the case iterated last wins the mapping.
        Map<Long, Long> casesForGuns = new Hashtable<>();
        for (Case cas : allCases) {
            if (cas.guns == null) {
                continue;
            }

            for (Range range : cas.guns) {
                for (long i = Math.min(range.from, range.to); i <= Math.max(range.from, range.to); i++) {
                    casesForGuns.put(i, cas.id);
                }
            }
        }

        Map<Long, Integer> caseRepetition = new Hashtable<>();
        Map<Long, Integer> stateRepetition = new Hashtable<>();

        int statTrakCount = 0;

        for (Inventory inventory : list) {
            if (inventory.isStatTrack) statTrakCount++;

            if (!casesForGuns.containsKey(inventory.gunTypeId)) {
                throw new TradeUpException("Not found caseId for weapon with id " + inventory.gunTypeId, list);
            }

            long caseId = casesForGuns.get(inventory.gunTypeId);
            if (caseRepetition.containsKey(caseId)) {
                caseRepetition.put(caseId, caseRepetition.get(caseId) + 1);
            } else {
                caseRepetition.put(caseId, 1);
            }

            long stateId = inventory.stateId;
            if (stateRepetition.containsKey(stateId)) {
                stateRepetition.put(stateId, stateRepetition.get(stateId) + 1);
            } else {
                stateRepetition.put(stateId, 1);
            }
        }

        // Weighted draws: a case supplying 7 of the 10 inputs is chosen with probability 7/10, and
        // the same holds for exterior states.
        Random random = new Random(System.currentTimeMillis());
        long caseId = getIdByWeightMap(random, caseRepetition);
        long exteriorId = getIdByWeightMap(random, stateRepetition);

        Case curCase = null;
        for (Case c : allCases) {
            if (c.id == caseId) {
                curCase = c;
                break;
            }
        }

        long idNextQuality = typesMap.get(list.get(0).gunTypeId).qualityId + 1;

        List<WeaponType> allowableWeapons = new ArrayList<>();
        for (Range range : curCase.guns) {
            for (long i = Math.min(range.from, range.to); i <= Math.max(range.from, range.to); i++) {
                WeaponType weaponType = typesMap.get(i);
                if (weaponType.qualityId == idNextQuality) {
                    allowableWeapons.add(weaponType);
                }
            }
        }

        if (allowableWeapons.isEmpty()) {
            throw new TradeUpException("Allowable weapons is Empty", list);
        }

        List<Long> exceptions = getExceptions(allCases, typesMap);

        WeaponType gunType = allowableWeapons.get(random.nextInt(allowableWeapons.size()));

        // The stattrak chance equals statTrakCount out of 10. With 3 stattrak inputs, nextInt(10)
        // yields 0, 1 or 2 in three cases of ten. Only case type 0 allows it.
        boolean statTrak = ((random.nextInt(list.size()) < statTrakCount) && (curCase.type == 0));

        // The quality factor comes from qualityMap by weapon id, while the returned item stores
        // gunType.qualityId.
        WeaponQuality quality = qualityMap.get(gunType.id);
        WeaponState state = statesMap.get(exteriorId);

        float price = CasesAppTools.price(gunType.price, state.factor, quality.factor, statTrak);
        boolean isTradable = !exceptions.contains(gunType.id);
        return new Inventory(gunType.id, curCase.id, gunType.qualityId, exteriorId, 0, price, statTrak, isTradable);
    }

    /**
     * Walks cumulative weights. With {A:3, B:7} iterated in that order, wholeWeight is 10, so
     * draws 0 to 2 return A and 3 to 9 return B. Iteration order does not change the odds. An
     * empty map makes nextInt(0) throw, and -1 is only reached if the weights never cover the
     * draw.
     */
    private static long getIdByWeightMap(Random rand, Map<Long, Integer> weights) {
        int wholeWeight = 0;

        for (int i : weights.values()) {
            wholeWeight += i;
        }

        int randomWeight = rand.nextInt(wholeWeight);
        int location = 0;
        for (Map.Entry<Long, Integer> entry : weights.entrySet()) {
            location += entry.getValue();
            if (randomWeight < location) {
                return entry.getKey();
            }
        }

        return -1;
    }
}
