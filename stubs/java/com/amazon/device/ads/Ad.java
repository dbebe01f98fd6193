// Stand-in for the Amazon Mobile Ads SDK's Ad: what a listener is told about.
package com.amazon.device.ads;

public interface Ad {
}
