package com.belnevio.read.base.plugin

import com.belnevio.read.util.AppStartTracker
import launchevent.AttributionEvent
import launchevent.AttributionSubscriber
import java.util.concurrent.atomic.AtomicBoolean

/** Loads the remote plugins the first time the cold start is attributed. */
class ColdStartSubscriber(private val service: MiraPluginInitServiceImpl) : AttributionSubscriber {
    private val done = AtomicBoolean()

    override fun onAttribution(event: AttributionEvent) {
        if (done.compareAndSet(false, true)) {
            service.loadRemotePlugin()
        }
    }
}

/** Hands the attribution to the app-start tracker. */
class ProcessSubscriber(private val tracker: AppStartTracker) : AttributionSubscriber {
    override fun onAttribution(event: AttributionEvent) = tracker.onAppStart(event)
}
