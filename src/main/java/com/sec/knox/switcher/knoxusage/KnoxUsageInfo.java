/*
 * Holds one container's usage summary as plain fields with getters and setters: identity and
 * status, week start, creation and deletion times, entry counts per route, menu usage and
 * per-package data. submenuCount is reached through getCount and setCount rather than through
 * accessors named after it, and it holds one inner list of integers per entry. getMenuCount is the
 * only derived value and sums each of those inner lists. Setters store the list reference they are
 * given and getters return the stored list itself, so a caller's later changes to a list are seen
 * here.
 */
package com.sec.knox.switcher.knoxusage;

import java.util.ArrayList;

public class KnoxUsageInfo {
    
    private String containerId;
    private int containerStatus;
    private long usageTime;
    private long startOfWeek;
    private long creationTime;
    private long deletionTime;
    private int lockscreenCount;
    private int knoxIconCount;
    private int notifPanelCount;
    /**
     * Stored on its own; nothing here keeps it equal to the sum of the three per-route counts.
     */
    private int totalEntranceCount;
    private ArrayList<String>  menu;
    private ArrayList<ArrayList<String>> submenu;
    /**
     * Backing field for getCount and setCount; the sum of each inner list becomes one element of
     * getMenuCount.
     */
    private ArrayList<ArrayList<Integer>> submenuCount;
    private ArrayList<String>  packageName;
    private ArrayList<String>  foregroundTime;
    
   
    public String getContainerId() {
        return containerId;
    }
    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }
    public int getContainerStatus() {
        return containerStatus;
    }
    public void setContainerStatus(int containerStatus) {
        this.containerStatus = containerStatus;
    }
    public long getStartOfWeek() {
        return startOfWeek;
    }
    public void setStartOfWeek(long startOfWeek) {
        this.startOfWeek = startOfWeek;
    }
    public long getUsageTime() {
        return usageTime;
    }
    public void setUsageTime(long usageTime) {
        this.usageTime = usageTime;
    }
    public long getCreationTime() {
        return creationTime;
    }
    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }
    public long getDeletionTime() {
        return deletionTime;
    }
    public void setDeletionTime(long deletionTime) {
        this.deletionTime = deletionTime;
    }
    public int getLockscreenCount() {
        return lockscreenCount;
    }
    public void setLockscreenCount(int lockscreenCount) {
        this.lockscreenCount = lockscreenCount;
    }
    public int getKnoxIconCount() {
        return knoxIconCount;
    }
    public void setKnoxIconCount(int knoxIconCount) {
        this.knoxIconCount = knoxIconCount;
    }
    public int getNotifPanelCount() {
        return notifPanelCount;
    }
    public void setNotifPanelCount(int notifPanelCount) {
        this.notifPanelCount = notifPanelCount;
    }
    public int getTotalEntranceCount() {
        return totalEntranceCount;
    }
    public void setTotalEntranceCount(int totalEntranceCount) {
        this.totalEntranceCount = totalEntranceCount;
    }
    public ArrayList<String> getMenu() {
        return menu;
    }
    public void setMenu(ArrayList<String> menu) {
        this.menu = menu;
    }
    public ArrayList<ArrayList<String>> getSubmenu() {
        return submenu;
    }
    public void setSubmenu(ArrayList<ArrayList<String>> submenu) {
        this.submenu = submenu;
    }
    public ArrayList<ArrayList<Integer>> getCount() {
        return submenuCount;
    }
    public void setCount(ArrayList<ArrayList<Integer>> count) {
        this.submenuCount = count;
    }
    public ArrayList<String> getPackageName() {
        return packageName;
    }
    public void setPackageName(ArrayList<String> packageName) {
        this.packageName = packageName;
    }
    public ArrayList<String> getForegroundTime() {
        return foregroundTime;
    }
    public void setForegroundTime(ArrayList<String> foregroundTime) {
        this.foregroundTime = foregroundTime;
    }
    
    /**
     * Returns one total per inner list of submenuCount, in the same order: [[1,2],[3]] gives
     * [3,3], and an empty outer list gives an empty result. setCount must be called first, because
     * submenuCount starts as null.
     */
    public ArrayList<Integer> getMenuCount(){
        ArrayList<Integer> count = new ArrayList<Integer>();
        if(submenuCount.size() > 0){
            for(ArrayList<Integer> menuUsage : submenuCount){
                int menuTotalCount = 0;
                for(int submenuUsage : menuUsage){
                    // Each Integer is unboxed here, so a null element throws a
                    // NullPointerException.
                    menuTotalCount += submenuUsage;
                }
                count.add(menuTotalCount);
            }
        }
        return count;
    }

}
