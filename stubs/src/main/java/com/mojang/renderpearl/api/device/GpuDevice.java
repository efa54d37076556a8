// Stand-in for the Minecraft client's renderer (renderpearl): not the game's code.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

public class GpuDevice {
    private final GpuDeviceBackend backend;
    private final DeviceInfo deviceInfo;

    public GpuDevice(String backendName, GpuDeviceBackend backend) {
        this.backend = backend;
        this.deviceInfo = new DeviceInfo(backendName);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public record DeviceInfo(String backendName) {}
}
