/*
 * Describes a weapon quality tier and maps its id to a background drawable. The ID constants run
 * from 1 to 7.
 */
package com.evraro.caseopener3.model;

import com.evraro.caseopener3.R;

import java.io.Serializable;

public class WeaponQuality implements Serializable {

    public static final long ID_WHITE = 1;
    public static final long ID_BLUE = 2;
    public static final long ID_DARK_BLUE = 3;
    public static final long ID_PURPLE = 4;
    public static final long ID_PINK = 5;
    public static final long ID_RED = 6;
    public static final long ID_YELLOW = 7;

    /**
     * Index i holds the background for quality id i + 1, so the order must follow the ID
     * constants.
     */
    public static final int[] BACKS = {
            R.drawable.gun_back_white,
            R.drawable.gun_back_blue,
            R.drawable.gun_back_dark_blue,
            R.drawable.gun_back_purple,
            R.drawable.gun_back_pink,
            R.drawable.gun_back_red,
            R.drawable.gun_back_yellow,
    };

    public long id;
    public String name;
    public float factor;
    public String mainHexColor;
    public String secondaryHexColor;
    public String iconName;

    /**
     * For example, id 3 gives index 2, the dark blue background; an id of 0 or 8 falls outside the
     * array and gives 0, which means no resource.
     */
    public int getBack() {
        int index = (int) (id - 1);
        if (index >= 0 && index < BACKS.length) {
            return BACKS[index];
        }
        return 0;
    }
}
