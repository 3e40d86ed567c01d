/*
 * Java binding to native code: every method is native, so its body lives in a native library and
 * the class holds no Java fields or logic. Calls are keyed by an application id string, most also
 * take an int session id, and each can fail with the checked IhaJniException.
 */
package com.intel.host.ipt.iha;

public class IhaJni {
    public native void IHAInit() throws IhaJniException;
    public native void IHADeInit() throws IhaJniException;
    /**
     * No session state is kept in Java, so any int that identifies a session has to be held by the
     * caller and passed into each later call that takes SessionID.
     */
    public native int IHAStartProvisioning(String appId) throws IhaJniException;
    /**
     * The short[] parameter is an array so that native code can write into it and the caller can
     * read the new contents after the call returns; later methods repeat this pattern.
     */
    public native byte[] IHAEndProvisioning(String appId, int SessionID, short[] ErrCode) throws IhaJniException;
    public native void IHASendData(String appId, int SessionID, short DataType, byte[] JniOutData) throws IhaJniException;
    public native byte[] IHAReceiveData(String appId, int SessionID, short DataType, short[] JniErrCode) throws IhaJniException;
    public native void IHAProcessSVPMessage(String appId, int SessionID, byte[] CmdData) throws IhaJniException;
    public native byte[] IHAGetSVPMessage(String appId, int SessionID, short[] JniErrCode) throws IhaJniException;
    public native byte[] IHASendAndReceiveData(String appId, int SessionID, short MsgType, byte[] JniOutData, short[] ErrCode) throws IhaJniException;
    public native byte[] IHAGetCapabilities(String appId, short CapType, short[] JniErrCode) throws IhaJniException;
    public native int IHAGetVersion() throws IhaJniException;
    public native void IHAInstall(String appId, String filename) throws IhaJniException;
    public native void IHAUninstall(String appId) throws IhaJniException;
    public native void IHADoFWUpdate() throws IhaJniException;
    public native byte[] IHAGetOTP(String appId, int SessionID, byte[] OTPMessage, byte[] AppID, short[] OTPCapabilities, short[] JniErrCode) throws IhaJniException;
    public native int IHAGetOTPSStatus(String appId, int SessionID, short OTPType) throws IhaJniException;
    public native byte[] IHAGetOTPCapabilities(String appId, short OTPType, short[] JniErrCode) throws IhaJniException;
    public native void IHAInstallOTPS(String appId, String filename) throws IhaJniException;
    public native void IHAUninstallOTPS(String appId) throws IhaJniException;
    /**
     * The callback is registered per appId, and the matching unregister call below takes only the
     * appId.
     */
    public native void IHARegisterEventCb(String appId, IhaJniCallback callback) throws IhaJniException;
    public native void IHAUnregisterEventCb(String appId) throws IhaJniException;
    public native long IHA_GetAppInstId(String appId) throws IhaJniException;
}
