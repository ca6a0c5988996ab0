/*
 * Stand-in for Meta's Wearables Device Access Toolkit: picks the first connected device for a
 * session. See README.md.
 */
package com.meta.wearable.dat.core.selectors

import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.LinkState
import kotlinx.coroutines.flow.StateFlow

class AutoDeviceSelector {
    internal fun select(
        devices: Set<DeviceIdentifier>,
        metadata: Map<DeviceIdentifier, StateFlow<Device>>,
    ): DeviceIdentifier? = devices.firstOrNull { metadata[it]?.value?.linkState == LinkState.CONNECTED }
}
