/*
 * Marks an upload as ordinary or push; push trails go once per ntid.
 */
package cn.xiaoneng.trailcollector;

public enum TrailType {
    none,
    push
}
