/*
 * A plain record for one rank, holding its images, case-opening count, daily bonus factor and
 * jackpot time interval.
 */
package com.evraro.caseopener3.model;

public class Rank {

    public String name;
    public int type;
    public String image;
    public String specialCaseImage;
    public int openCaseNumber;
    public int dailyBonusFactor;
    public long jackpotTimeInterval;
}
