/*
 * Contract for adapters that serialize stream settings and validate them.
 */
package com.norvinex.norvinex.adapter;

public interface IStreamsAdapter {
    public String build_streams_config();
    public boolean is_valid();
}
