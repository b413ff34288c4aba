/*
 * Holds the odds for special cases as text ranges and parses them into float pairs. Chance keeps
 * the raw strings, and TypedChance turns each one into Pair values.
 */
package com.evraro.caseopener3.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class SpecialConfig {

    public long id;
    public Chance[] chances;

    public static class Chance {
        public String chanceRange;
        public String priceRange;
    }

    public static class TypedChance {
        public Pair<Float, Float> chanceRange;
        public Pair<Float, Float> priceRange;

        public TypedChance(Chance chance) {
            priceRange = fromString(chance.priceRange);
            chanceRange = fromString(chance.chanceRange);
        }

        /**
         * Splits on the exact separator " - "; for example, "0.5 - 1.5" gives (0.5, 1.5). Text
         * without that separator makes points[1] throw, and text that is not a number throws
         * NumberFormatException.
         */
        private Pair<Float, Float> fromString(String value) {
            String[] points = value.split(" - ");
            return new Pair<>(Float.parseFloat(points[0]), Float.parseFloat(points[1]));
        }

        /**
         * Returns a new list in the same order as the input array.
         */
        public static List<TypedChance> getTypeChances(Chance[] chances) {
            List<TypedChance> typedChances = new ArrayList<>();
            for (Chance chance : chances) {
                typedChances.add(new TypedChance(chance));
            }
            return typedChances;
        }
    }
}
