/*
 * Keeps one metadata-collecting job per discovered device, cancelling the job and dropping the
 * link status of any device that leaves the set, then reports discovered and connected counts to
 * controller state. linkedDeviceIds is shared with the per-device jobs, which add or remove their
 * device as its link state changes.
 */
package si.aldeto.glassassist

import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.LinkState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class DevicesCollector(
    private val controller: MetaGlassesController,
    private val scope: CoroutineScope,
) : FlowCollector<Set<DeviceIdentifier>> {
    override suspend fun emit(value: Set<DeviceIdentifier>) {
        (controller.metadataJobs.keys - value).forEach { identifier ->
            controller.metadataJobs.remove(identifier)?.cancel()
            controller.linkedDeviceIds.remove(identifier)
        }
        // Only devices without a job get one, so repeated emissions of the same set start no
        // duplicate collectors.
        value.forEach { identifier ->
            if (identifier !in controller.metadataJobs) controller.metadataJobs[identifier] = scope.launch {
                Wearables.devicesMetadata[identifier]?.collect {
                    if (it.linkState == LinkState.CONNECTED) {
                        controller.linkedDeviceIds += identifier
                    } else {
                        controller.linkedDeviceIds -= identifier
                    }
                    controller.update(controller.state.copy(linkedDevices = controller.linkedDeviceIds.size))
                }
            }
        }
        controller.update(
            controller.state.copy(foundDevices = value.size, linkedDevices = controller.linkedDeviceIds.size),
        )
    }
}
