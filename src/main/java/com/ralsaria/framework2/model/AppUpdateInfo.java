/*
 * Plain holder for one app update record, with a getter and a setter for each field. Three
 * accessor pairs use underscore names, so under JavaBeans naming they expose is_force, update_time
 * and upgrade_url rather than the camelCase field names.
 */
package com.ralsaria.framework2.model;

public class AppUpdateInfo {
    private Integer id;
    private String  version;
    private String  updateTime;
    /**
     * Kept as an Integer, so it reads as null, not zero, when it was never set.
     */
    private Integer isForce;
    private String  tips;
    private String  description;
    private String  upgradeUrl;
    private String  sha1;

    public String getDescription() {
        return description;
    }

    public Integer getId() {
        return id;
    }

    public Integer getIs_force() {
        return isForce;
    }

    public String getSha1() {
        return sha1;
    }

    public String getTips() {
        return tips;
    }

    public String getUpdate_time() {
        return updateTime;
    }

    public String getUpgrade_url() {
        return upgradeUrl;
    }

    public String getVersion() {
        return version;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setIs_force(Integer is_force) {
        this.isForce = is_force;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public void setUpdate_time(String update_time) {
        this.updateTime = update_time;
    }

    public void setUpgrade_url(String upgrade_url) {
        this.upgradeUrl = upgrade_url;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
