/*
 * Unchecked exception with no members of its own beyond a fixed serial version id.
 */
package cn.xiaoneng.utils;

public class NtException extends RuntimeException {

    private static final long serialVersionUID = 2647713657440058153L;
}
