/*
 * Wraps one byte array in a public field that callers can replace.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

final class
SidlBytesHolder
{
    public SidlBytesHolder() {}

    public SidlBytesHolder(byte[] v)
    {
        value = v;
    }

    public byte[] value;

}
