/*
 * Pairs the state a TrafficSampleTask records traffic against with a flag it forwards.
 */
package com.opera.max.web;

final class AdjustRequest {
    public final boolean flag;
    public final RoamingState2 target;

    public AdjustRequest(RoamingState2 target, boolean flag) {
        this.target = target;
        this.flag = flag;
    }
}
