/*
 * CPU usage and memory figures, one holder per onSystemStats report.
 */
package com.welvavia.rtc.api.model.stats;

/**
 * System load. Plain holder with no defaults.
 */
public class RtcSystemStats {
    public int totalCpuUsage;
    public int memoryUsage;
    public long totalPhysMemory;
    public long workingSetSize;
}
