/*
 * Enumerates the two push variants passed to push setup and reporting.
 */
package cn.xiaoneng.push;

public enum PushType {
    jpush,
    upush
}
