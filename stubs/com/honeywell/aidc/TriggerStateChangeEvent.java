// Stand-in for the Honeywell scanner SDK's TriggerStateChangeEvent (com.honeywell.aidc), which is not served here.
package com.honeywell.aidc;

public final class TriggerStateChangeEvent {

    TriggerStateChangeEvent() {
    }
}
