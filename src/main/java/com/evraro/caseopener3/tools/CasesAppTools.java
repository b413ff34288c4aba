/*
 * Generates random inventory items for opened cases, prices them, and also looks up ranks, hashes
 * inventory lists and opens the app's store page. The normal case path loads cases, weapon types,
 * configs, states and qualities through FileTools and narrows the weapon types to the case's id
 * ranges. It then loops: it draws a probability, matches it to a config chance range that names a
 * quality, and picks a weapon of that quality. generateInventory adds a random state and a roughly
 * one-in-ten stattrak roll. The special case path instead matches the probability to a price band,
 * and both paths decide tradability from ContractsHelper.getExceptions.
 */
package com.evraro.caseopener3.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.CaseConfig;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.Range;
import com.evraro.caseopener3.model.Rank;
import com.evraro.caseopener3.model.SpecialConfig;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CasesAppTools {
    private static final String TAG = "TAG_" + CasesAppTools.class.getSimpleName();

    /**
     * The state is chosen uniformly, so states must be non-empty or nextInt(0) throws. nextFloat
     * is drawn before isStattrak is tested, so the random sequence advances the same way whether
     * or not the case allows stattrak. Stattrak results only when both the allowance and the
     * under-0.1 roll hold.
     */
    public static Inventory generateInventory(long caseId, boolean isTradable, boolean isStattrak, WeaponType weapon, WeaponQuality quality, List<WeaponState> states, Random random) {
        return generateInventory(weapon, quality, states.get(random.nextInt(states.size())), caseId, isTradable, (random.nextFloat() < 0.1) && isStattrak);
    }

    /**
     * The quality factor only applies to stattrak items, through price(). For example, base 2.0,
     * state factor 0.8 and quality factor 1.5 give 2.4 with stattrak and 1.6 without.
     */
    public static Inventory generateInventory(WeaponType weapon, WeaponQuality quality, WeaponState state, long caseId, boolean isTradable, boolean isStattrak) {
        float price = price(weapon.price, state.factor, quality.factor, isStattrak);
        return new Inventory(weapon.id, caseId, quality.id, state.id, 0, price, isStattrak, isTradable);
    }

    /**
     * Keeps the input order; used to build the per-quality weapon lists for one case.
     */
    private static List<WeaponType> filter(List<WeaponType> list, long qualityId) {
        List<WeaponType> filteredList = new ArrayList<>();

        for (WeaponType item : list) {
            if (item.qualityId == qualityId) {
                filteredList.add(item);
            }
        }

        return filteredList;
    }

    /**
     * Convenience overload that loads every list from FileTools and seeds the generator from the
     * current time.
     */
    public static List<Inventory> generateRandomListByCase(int count, long caseId) {
        List<Case> cases = FileTools.getCases();
        List<WeaponType> weaponTypes = FileTools.getWeaponTypes();
        List<CaseConfig> config = FileTools.getConfig();
        List<WeaponState> states = FileTools.getStates();
        List<WeaponQuality> qualities = FileTools.getWeaponQualities();
        Random random = new Random(System.currentTimeMillis());
        return generateRandomListByCase(count, caseId, cases, weaponTypes, config, states, qualities, random);
    }

    /**
     * Needs a case with this id whose configId matches an entry in config, and whose guns array is
     * non-null, because both are dereferenced without checks.
     */
    public static List<Inventory> generateRandomListByCase(int count, long caseId, List<Case> cases, List<WeaponType> weaponTypes, List<CaseConfig> config, List<WeaponState> states, List<WeaponQuality> qualities, Random random) {
        Case curCase = FileTools.findCaseById(caseId, cases);
        // This writes the empty array back into the Case object itself, so later callers holding
        // the same list also see an empty knife array instead of null.
        if (curCase.knife == null) {
            curCase.knife = new Range[0];
        }
        // Gun ranges come first, then knife ranges. With 2 gun ranges and 1 knife range, indices 0
        // and 1 copy guns[0] and guns[1], and index 2 copies knife[0].
        Range[] rawRangesArr = new Range[curCase.guns.length + curCase.knife.length];
        for (int i = 0; i < rawRangesArr.length; i++) {
            rawRangesArr[i] = i < curCase.guns.length ? curCase.guns[i] : curCase.knife[i - curCase.guns.length];
        }

        List<WeaponType> types = getWeaponsByRanges(weaponTypes, rawRangesArr);
        Map<Long, WeaponQuality> weaponQualityMap = getQualitiesByWeapons(types, qualities);

        CaseConfig caseConfig = null;
        for (CaseConfig cfg : config) {
            if (curCase.configId == cfg.id) {
                caseConfig = cfg;
                break;
            }
        }
        // Caches filter() results per quality id, so each quality is filtered out of types at most
        // once per call.
        Map<Long, List<WeaponType>> generatedQuality = new Hashtable<>();
        List<Inventory> generated = new ArrayList<>();
        // Built from every weapon type, not just this case's, because getExceptions walks the
        // ranges of all cases.
        Map<Long, WeaponType> typesMap = new Hashtable<>();
        for (WeaponType type : weaponTypes)
            typesMap.put(type.id, type);
        List<Long> exceptions = ContractsHelper.getExceptions(cases, typesMap);

        // Each pass adds one item per chance range that contains the probability, using half-open
        // [from, to) ranges. A probability that falls in no range adds nothing and the loop simply
        // draws again.
        while (generated.size() < count) {
            // The generator is reseeded with its own next long, and every later draw in this pass
            // comes from that new seed.
            long randomSeed = random.nextLong();
            random.setSeed(randomSeed);
            double probability = random.nextDouble();
            for (CaseConfig.ConfigRange range : caseConfig.chances) {
                if (probability >= range.from && probability < range.to) {
                    long qualityId = range.qualityId;

                    List<WeaponType> weaponWithQuality = null;

                    if (!generatedQuality.containsKey(qualityId)) {
                        weaponWithQuality = filter(types, qualityId);
                        generatedQuality.put(qualityId, weaponWithQuality);
                    } else {
                        weaponWithQuality = generatedQuality.get(qualityId);
                    }

                    // Uniform pick among the case's weapons of the drawn quality. Every quality
                    // the config can reach must have at least one weapon in the case's ranges, or
                    // nextInt(0) throws.
                    WeaponType weaponType = weaponWithQuality.get(random.nextInt(weaponWithQuality.size()));
                    WeaponQuality quality = weaponQualityMap.get(weaponType.id);
                    boolean isTradable = !exceptions.contains(weaponType.id);
                    // Only case type 0 allows stattrak; the 10% roll happens inside
                    // generateInventory.
                    Inventory inventory = generateInventory(curCase.id, isTradable, curCase.type == 0, weaponType, quality, states, random);
                    generated.add(inventory);
                }
            }
        }

        return generated;
    }

    /**
     * Weapons are limited to the case's single qualityId, and every item gets that quality. Each
     * draw matches a TypedChance whose chanceRange holds the probability, then picks uniformly
     * among weapons priced in that chance's [first, second) band.
     */
    public static List<Inventory> generateRandomListBySpecialCase(int count, long caseId) {
        List<Case> cases = FileTools.getCases();
        Case curCase = FileTools.findCaseById(caseId, cases);

        SpecialConfig.TypedChance[] chancesList = FileTools.getSpecialConfigById(
                curCase.configId
        );
        List<WeaponType> weaponTypes = FileTools.getWeaponTypes(curCase.qualityId);
        Collections.sort(weaponTypes, new Comparator<WeaponType>() {
            @Override
            public int compare(WeaponType weaponType, WeaponType t1) {
                // The price difference is scaled by 1000 and truncated to int. Prices closer than
                // 0.001 therefore compare equal: 1.2345 vs 1.2340 gives 0.5, which truncates to 0.
                return (int)(1000*(weaponType.price-t1.price));
            }
        });
        List<WeaponState> states = FileTools.getStates();
        List<WeaponQuality> qualities = FileTools.getWeaponQualities();
        WeaponQuality qualityForCase = FileTools.findQualityById(qualities, curCase.qualityId);
        HashMap<Long, WeaponType> allWeaponsForQuality = new HashMap<>();
        fillTypesMap(weaponTypes, allWeaponsForQuality);
        Map<Long, WeaponType> typesMap = FileTools.prepareTypesMap(new ArrayList<WeaponType>());
        List<Long> exceptions = ContractsHelper.getExceptions(cases, typesMap);
        Random random = new Random(System.currentTimeMillis());

        List<Inventory> generated = new ArrayList<>();

        while (generated.size() < count){
            // Reseeds with an int from the generator; the draws below then come from that seed.
            random.setSeed(random.nextInt());
            double probability = random.nextDouble();

            for (SpecialConfig.TypedChance chance : chancesList){
                if (probability >= chance.chanceRange.first && probability < chance.chanceRange.second){
                    List<WeaponType> inThisPriceRange = new ArrayList<>();
                    for (WeaponType type : weaponTypes)
                        if (type.price >= chance.priceRange.first && type.price < chance.priceRange.second)
                            inThisPriceRange.add(type);
                    // A band with no weapons adds nothing, so the loop draws a new probability.
                    if (!inThisPriceRange.isEmpty()){
                        WeaponType gunType = inThisPriceRange.get(random.nextInt(inThisPriceRange.size()));
                        boolean isTradable = !exceptions.contains(gunType.id);
                        Inventory inventory = generateInventory(curCase.id,
                                isTradable,
                                curCase.type == 0,
                                gunType,
                                qualityForCase ,
                                states,
                                random);
                        Log.d(TAG, "gunType id "+gunType.id);
                        generated.add(inventory);
                    }
                }
            }

        }

        return generated;
    }

    /**
     * When ids repeat, a later entry overwrites an earlier one in the map.
     */
    public static void fillTypesMap(List<WeaponType> list, Map<Long, WeaponType> map){
        for (WeaponType type : list)
            map.put(type.id, type);
    }

    /**
     * Each weapon id maps to the first quality whose id equals the weapon's qualityId, or to null
     * when none does. This is a linear scan of qualities per weapon.
     */
    public static Map<Long, WeaponQuality> getQualitiesByWeapons(Collection<WeaponType> weaponTypes, List<WeaponQuality> qualities) {
        Map<Long, WeaponQuality> map = new Hashtable<>();
        for (WeaponType type : weaponTypes) {
            WeaponQuality result = null;
            Iterator<WeaponQuality> iterator = qualities.iterator();
            while (iterator.hasNext()) {
                WeaponQuality quality = iterator.next();
                if (type.qualityId == quality.id) {
                    result = quality;
                    break;
                }
            }

            map.put(type.id, result);
        }
        return map;
    }

    /**
     * Both range ends are inclusive, and from must not exceed to or the range matches nothing. A
     * weapon covered by two ranges is added twice, doubling its share of later uniform picks.
     */
    public static List<WeaponType> getWeaponsByRanges(List<WeaponType> weaponTypes, Range[] ranges) {
        List<WeaponType> listResults = new ArrayList<>();

        for (Range range : ranges) {
            for (WeaponType item : weaponTypes) {
                if (item.id >= range.from && item.id <= range.to)
                    listResults.add(item);
            }
        }

        return listResults;
    }

    public static List<WeaponType> getWeaponsSpecial(List<WeaponType> weaponTypes, long qualityId){
        List<WeaponType> listResult = new ArrayList<>();
        for (WeaponType item : weaponTypes)
            if (item.qualityId == qualityId)
                listResult.add(item);

        return listResult;

    }

    /**
     * The exterior factor always applies; statTrackFactor only applies when stattrak is true.
     */
    public static float price(float price, float exteriorFactor, float statTrackFactor, boolean stattrak) {
        return price * exteriorFactor * (stattrak ? statTrackFactor : 1);
    }

    public static Rank getCurRank(long countOpenedCases) {
        return getCurNextRank(countOpenedCases).first;
    }

    /**
     * Expects ranks sorted by ascending openCaseNumber and returns the reached rank paired with
     * the next one. With thresholds 0, 10 and 50, a count of 12 gives (10, 50) and a count of 70
     * gives (50, 50). A count below the first threshold gives null.
     */
    public static Pair<Rank, Rank> getCurNextRank(long countOpenedCases) {
        List<Rank> ranks = FileTools.getRanks();

        Rank curRank, nextRank;
        for (int i = 1; i < ranks.size(); i++) {
            curRank = ranks.get(i - 1);
            nextRank = ranks.get(i);
            if (countOpenedCases >= curRank.openCaseNumber && countOpenedCases < nextRank.openCaseNumber)
                return new Pair<>(curRank, nextRank);
        }

        curRank = ranks.get(ranks.size() - 1);
        if (countOpenedCases >= curRank.openCaseNumber)
            return new Pair<>(curRank, curRank);

        return null;
    }

    /**
     * Matches on the rank's type field against the given id.
     */
    public static Rank findRankById(List<Rank> ranks, long id) {
        for (Rank rank : ranks) {
            if (rank.type == id) {
                return rank;
            }
        }

        return null;
    }

    /**
     * Concatenates each item's toString in list order, so reordering the list changes the hash.
     * Returns null when the MD5 algorithm is unavailable.
     */
    public static <T extends Inventory> String generateMD5FromInventories(List<T> list) {
        StringBuilder stringBuilder = new StringBuilder();

        for (T inventory : list) {
            stringBuilder.append(inventory.toString());
        }

        String MD5 = null;
        try {
            MD5 = FileTools.calcMD5FromString(stringBuilder.toString());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return MD5;
    }

    public static void goToMarket(Activity activity){
        goToMarket(activity.getPackageName(), activity);
    }

    /**
     * The market URI needs a store app to handle it; when none is present,
     * ActivityNotFoundException triggers a retry with the web page URL.
     */
    public static void goToMarket(String packageName, Context context) {
        try {
            String url = "market://details?id=" + packageName;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            String link = "https://play.google.com/store/apps/details?id=" + packageName;

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(i);
        }
    }
}
