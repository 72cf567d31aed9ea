/*
 * Holds an address's administrative division, with the country as a loaded base-data object and
 * the province and city as text.
 */
package kd.bos.ext.fi.botp.info;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行政区划：国家、省、市
 */
public class AdminDivision {
    /**
     * Unlike province and city, country is a full DynamicObject, so callers read its fields rather
     * than a name.
     */
    private DynamicObject country;
    private String province;
    private String city;

    public DynamicObject getCountry() {
        return country;
    }

    public void setCountry(DynamicObject country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
