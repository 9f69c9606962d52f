/*
 * Lazily creates one shared instance on the first getInstance call, without synchronization, and
 * holds a static session start time.
 */
package com.zennonex.targetone;

public class SingleTonClass
{
    private static SingleTonClass m_Config = null;
    public static SingleTonClass getInstance()
    {
        if (m_Config == null)
            m_Config = new SingleTonClass();
        return m_Config;
    }
    public static Long startSessionTime;
}
