package jp.jallatix.plugin.android.fantomPlugin;

import com.unity3d.player.UnityPlayer;

/**
 Simple class for unity callback

 */
public class UnityCallback {
    /** Callback gameObject */
    public String callbackGameObject;
    /** Callback function */
    public String callbackMethod;
    /** Return value */
    public String returnValue = "";

    /**
     * Constructor
     */
    public UnityCallback(){
        this.callbackGameObject = null;
        this.callbackMethod = null;
    }

    /**
     * Constructor

     * @param	callbackGameObject  callback gameobject
     * @param	callbackMethod      callback method
     */
    public UnityCallback(String callbackGameObject, String callbackMethod){
        this.callbackGameObject = callbackGameObject;
        this.callbackMethod = callbackMethod;
    }

    /**
     * Sets all three fields at once; the other constructors leave returnValue as "".
     */
    public UnityCallback(String callbackGameObject, String callbackMethod, String returnValue){
        this.callbackGameObject = callbackGameObject;
        this.callbackMethod = callbackMethod;
        this.returnValue = returnValue;
    }

    /**
     * Set callback

     * @param	callbackGameObject  callback gameobject
     * @param	callbackMethod      callback method
     */
    public UnityCallback setCallback(String callbackGameObject, String callbackMethod){
        this.callbackGameObject = callbackGameObject;
        this.callbackMethod = callbackMethod;
        // Returns this so calls can chain, e.g. setCallback(obj,
        // method).setReturnValue(v).invoke().
        return this;
    }

    /**
     Set return value

     @param	returnValue  return value
     */
    public UnityCallback setReturnValue(String returnValue){
        this.returnValue = returnValue;
        return this;
    }

    /**
     * Invoke callback
     */
    public UnityCallback invoke() {
        // Nothing is sent unless both the target object and the method name are non-empty; an
        // empty return value is still sent.
        if(Utils.isNullOrEmpty(callbackGameObject) || Utils.isNullOrEmpty(callbackMethod)) return this;

        UnityPlayer.UnitySendMessage(this.callbackGameObject, this.callbackMethod, this.returnValue);
        return this;
    }

    /**
     * Dispose fields
     */
    public void dispose() {
        callbackGameObject = null;
        callbackMethod = null;
        // After this, invoke does nothing until setCallback supplies a target again.
        returnValue = null;
    }
}
