/*
 * Pairs a Site with a distance; compareTo orders by dist ascending, so sorting puts the nearest
 * site first.
 */
package com.melravio.melravio.utils;

import com.melravio.melravio.data.Site;

public class StructSite implements Comparable<StructSite>{

    public double dist;
    public Site site;

    public StructSite (double dist, Site site)
    {
        this.dist = dist;
        this.site = site;
    }


    @Override
    public int compareTo(StructSite another) {

        return (this.dist > another.dist) ? 1 : (this.dist == another.dist) ? 0 : -1;
    }
}
