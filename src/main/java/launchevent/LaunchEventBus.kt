package launchevent

/** How this launch came about, e.g. "cold_start", at [timestampMs] (elapsed realtime). */
class AttributionEvent(val attribution: String, val timestampMs: Long)

interface AttributionSubscriber {
    fun onAttribution(event: AttributionEvent)
}

/** The attribution stream: a subscriber that comes after an event still gets the last one. */
class AttributionEvents {
    private val subscribers = ArrayList<AttributionSubscriber>()
    private var last: AttributionEvent? = null

    @Synchronized
    fun subscribe(subscriber: AttributionSubscriber) {
        subscribers.add(subscriber)
        last?.let(subscriber::onAttribution)
    }

    @Synchronized
    fun publish(event: AttributionEvent) {
        last = event
        subscribers.forEach { it.onAttribution(event) }
    }
}

/** The launch's event streams. */
object LaunchEventBus {
    private val attributionEvents = AttributionEvents()

    fun getInstance() = this

    fun attributionEvents() = attributionEvents
}
