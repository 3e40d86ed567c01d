/*
 * Callback contract for per-application notifications that carry an int, a byte-array id and a
 * type byte.
 */
package com.intel.host.ipt.iha;

public interface IhaJniCallback {
    public void processNotification(String appId, int dword, byte[] ID, byte type);
}
