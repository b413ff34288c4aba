/*
 * Lists the three case groupings, and each one carries the string resource id used as its title.
 */
package com.evraro.caseopener3.model;

import com.evraro.caseopener3.R;

public enum CaseType {
    CASES(R.string.case_type_case),
    SOUVENIRS(R.string.case_type_souvenirs),
    SPECIAL(R.string.case_type_special);

    public final int title;

    CaseType(int title) {
        this.title = title;
    }
}
